// Stand-in for the maker's file helpers (com.brarofen.base), which can't be had.
package com.brarofen.base.utils;

import java.io.File;

public final class FileUtil {

  public static boolean exists(String path) {
    return path != null && new File(path).exists();
  }

  public static boolean deleteFile(String path) {
    return path != null && new File(path).delete();
  }
}
