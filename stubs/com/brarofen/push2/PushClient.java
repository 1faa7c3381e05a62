// Stand-in for the maker's push client and its push service (com.brarofen.push2), which can't be
// had: keeps the registered listener and hands it what the service receives.
package com.brarofen.push2;

import android.content.Context;
import android.content.Intent;

import com.brarofen.push2.protocol.Download;
import com.brarofen.udid.UDIDUtil;

public final class PushClient {

  private static final PushClient INSTANCE = new PushClient();

  private Context context;
  private PushListener listener;

  public static PushClient getInstance() {
    return INSTANCE;
  }

  public void register(Context context, PushListener listener) {
    this.context = context.getApplicationContext();
    this.listener = listener;
  }

  public DeviceInfo getDeviceInfo() {
    return new DeviceInfo(UDIDUtil.getUDID(context));
  }

  /** The push service received a download message. */
  public void onDownloadPush(Download download) {
    listener.handleDownloadPush(download);
  }

  /** The user tapped a push, or the service delivered an intent. */
  public void onIntent(Intent intent) {
    listener.handleIntent(intent);
  }

  public static final class DeviceInfo {

    private final String udid;

    DeviceInfo(String udid) {
      this.udid = udid;
    }

    public String getUdid() {
      return udid;
    }
  }
}
