// Stand-in for the maker's file-name helper (com.brarofen.base), which can't be had.
package com.brarofen.base.utils;

public final class FileNameUtil {

  /** Drops the characters that a file name can't hold: path separators, reserved marks, controls. */
  public static String removeIllegalChars(String name) {
    return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "");
  }
}
