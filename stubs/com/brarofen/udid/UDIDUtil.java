// Stand-in for the maker's device-id library, which can't be had: a random id made once and kept
// in the app's preferences.
package com.brarofen.udid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class UDIDUtil {

  public static synchronized String getUDID(Context context) {
    SharedPreferences prefs = context.getSharedPreferences("udid", Context.MODE_PRIVATE);
    String udid = prefs.getString("udid", null);
    if (udid == null) {
      udid = UUID.randomUUID().toString().replace("-", "");
      prefs.edit().putString("udid", udid).apply();
    }
    return udid;
  }
}
