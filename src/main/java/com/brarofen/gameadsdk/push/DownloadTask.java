/*
 * Mutable record for one download, held in the manager's URL-keyed map and updated by both the
 * manager and the listener.
 */
package com.brarofen.gameadsdk.push;

import com.brarofen.download2.DownloadRequestParam;

final class DownloadTask {
  public static final int STATUS_RUNNING = 0;
  public static final int STATUS_FAILED = 1;
  public static final int STATUS_PAUSED = 2;
  /**
   * INSTALLED means the installer was launched. The user may not have finished the install.
   */
  public static final int STATUS_INSTALLED = 3;
  public static final int STATUS_DONE = 4;
  public String taskId;
  public DownloadRequestParam requestParam;
  public long createdTime;
  public int status;
  public String title;
  public int progress = 0;
}
