// Stand-in for the Umeng analytics service, which no registry here serves: logs each event under
// the tag "MobclickAgent" instead of sending it.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class MobclickAgent {

  /**
   * The context goes unused here, while Umeng's agent uses it to record the event for its
   * analytics upload.
   */
  public static void onEvent(Context context, String eventId) {
    Log.i("MobclickAgent", eventId);
  }

  public static void onEvent(Context context, String eventId, Map<String, String> map) {
    Log.i("MobclickAgent", eventId + " " + map);
  }
}
