// Stand-in for the maker's logging library (com.brarofen.base), which can't be had: hands on to android.util.Log.
package com.brarofen.base.log;

public final class Log {

  public static void d(String tag, String format, Object... args) {
    android.util.Log.d(tag, String.format(format, args));
  }

  public static void w(String tag, String msg) {
    android.util.Log.w(tag, msg);
  }
}
