// Stand-in for the maker's storage helper (com.brarofen.base), which can't be had.
package com.brarofen.base.storage;

import android.os.Environment;

import java.io.File;

public final class StorageManager {

  private static final StorageManager INSTANCE = new StorageManager();

  public static StorageManager getInstance() {
    return INSTANCE;
  }

  /** The external storage path while it is mounted with minFreeBytes free (-1: any), else null. */
  public String getExternalStorageDirectory(long minFreeBytes) {
    File dir = Environment.getExternalStorageDirectory();
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
        && dir.getUsableSpace() >= minFreeBytes) {
      return dir.getAbsolutePath();
    }
    return null;
  }
}
