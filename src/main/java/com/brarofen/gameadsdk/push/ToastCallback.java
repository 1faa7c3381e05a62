/*
 * Parses JSON "message", shows it as a short toast through the SDK core's context, then completes
 * the callback.
 */
package com.brarofen.gameadsdk.push;

import android.widget.Toast;

import com.brarofen.gameadsdk.core.SdkCore;
import com.brarofen.gson.Gson;

final class ToastCallback implements JsHandler {

  @Override
  public final void handle(String data, ResponseCallback callback) {
    ToastPayload payload = new Gson().fromJson(data, ToastPayload.class);
    Toast.makeText(SdkCore.getInstance().getContext(), payload.message, Toast.LENGTH_SHORT).show();
    callback.onComplete();
  }
}
