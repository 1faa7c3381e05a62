/*
 * Handles push callbacks. A navigate intent opens PushActivity with the intent's data URI and
 * title, and a download push starts an APK download and logs a "push_download" analytics event.
 */
package com.brarofen.gameadsdk.push;

import android.content.Intent;
import android.text.TextUtils;

import com.umeng.analytics.MobclickAgent;
import com.brarofen.base.log.Log;
import com.brarofen.gameadsdk.core.SdkCore;
import com.brarofen.push2.PushListener;
import com.brarofen.push2.protocol.Download;

public class PushMessageHandler implements PushListener {

  private static final String TAG = PushMessageHandler.class.getSimpleName();

  @Override
  public final void handleIntent(Intent intent) {
    if ("phoenix.intent.action.NAVIGATE_TO_PAGE".equals(intent.getAction())) {
      String uri = intent.getDataString();
      String title = intent.getStringExtra("title");
      Intent pushIntent = new Intent(SdkCore.getInstance().getContext(), PushActivity.class);
      // All extras are copied first, so the URL and title put afterward override any extras with
      // the same keys. NEW_TASK is needed because the SDK context may not be an Activity.
      pushIntent.putExtras(intent.getExtras());
      pushIntent.putExtra(PushActivity.EXTRA_URL, uri);
      pushIntent.putExtra(PushActivity.EXTRA_TITLE, title);
      pushIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      SdkCore.getInstance().getContext().startActivity(pushIntent);
    }
  }


  @Override
  public final void handleDownloadPush(Download download) {
    // Type must be non-empty, yet only the URL and title are passed on.
    if (TextUtils.isEmpty(download.getType()) || TextUtils.isEmpty(download.getUrl())) {
      Log.w(TAG, "download type or url is empty");
      return;
    }
    SdkCore.getInstance().getPushManager().startDownload(download.getUrl(), download.getTitle());
    MobclickAgent.onEvent(SdkCore.getInstance().getContext(),
                          "push_download");
  }
}
