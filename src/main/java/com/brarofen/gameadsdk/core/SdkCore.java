/*
 * A process-wide singleton that keeps the application context and the DownloadNotificationManager
 * and registers the push handler with PushClient; both getters return null until init has run.
 */
package com.brarofen.gameadsdk.core;

import android.content.Context;

import com.brarofen.gameadsdk.push.DownloadNotificationManager;
import com.brarofen.gameadsdk.push.PushMessageHandler;
import com.brarofen.push2.PushClient;

/**
 * Entry point of the SDK: the host app calls {@code SdkCore.getInstance().init(context)} once.
 */
public final class SdkCore {

  private static final SdkCore INSTANCE = new SdkCore();

  private Context context;
  private DownloadNotificationManager pushManager;

  public static SdkCore getInstance() {
    return INSTANCE;
  }

  public final void init(Context context) {
    // The application context, not the caller's, so the singleton never holds on to an Activity
    // passed in.
    this.context = context.getApplicationContext();
    this.pushManager = new DownloadNotificationManager(this.context);
    PushClient.getInstance().register(this.context, new PushMessageHandler());
  }

  public final Context getContext() {
    return context;
  }

  public final DownloadNotificationManager getPushManager() {
    return pushManager;
  }
}
