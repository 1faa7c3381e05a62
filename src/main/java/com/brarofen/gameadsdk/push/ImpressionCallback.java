/*
 * Bridge handler that reads a JSON "url" and starts an untitled APK download for it. If the
 * hosting activity was opened with an "imprURL" extra, the first "udid=" value is replaced with
 * the device UDID, or the parameter is appended with "&". For example, "a?udid=x&b=1" becomes
 * "a?udid=<UDID>&b=1". An empty url returns without completing the callback.
 */
package com.brarofen.gameadsdk.push;

import android.text.TextUtils;

import com.brarofen.gameadsdk.core.SdkCore;
import com.brarofen.gson.Gson;
import com.brarofen.push2.PushClient;

final class ImpressionCallback implements JsHandler {

  private PushActivity activity;

  ImpressionCallback(PushActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void handle(String data, ResponseCallback callback) {
    PushPayload payload = new Gson().fromJson(data, PushPayload.class);
    String url = payload.url;
    if (TextUtils.isEmpty(url)) {
      return;
    }
    String newUrl = url;
    if (activity.getIntent().getStringExtra("imprURL") != null) {
      String param = "udid=" + PushClient.getInstance().getDeviceInfo().getUdid();
      String found = "udid=[^&]*";
      if (url.contains("udid=")) {
        newUrl = url.replaceFirst(found, param);
      } else {
        newUrl = url + "&" + param;
      }
    }
    SdkCore.getInstance().getPushManager().startDownload(newUrl, null);
    callback.onComplete();
  }
}
