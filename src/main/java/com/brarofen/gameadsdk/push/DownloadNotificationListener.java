/*
 * Copies the download engine's state changes into the manager's shared task map and refreshes each
 * task's notification. Tasks are keyed by URL, so events for URLs the manager never registered are
 * dropped. When an APP download succeeds and its file exists, the system installer is launched. A
 * cancel removes the task and its notification instead of reposting it.
 */
package com.brarofen.gameadsdk.push;

import com.brarofen.download2.DownloadInfo2;
import com.brarofen.download2.DownloadListener;
import com.brarofen.download2.DownloadRequestParam;
import com.brarofen.base.utils.FileUtil;

import java.io.File;
import java.util.List;

final class DownloadNotificationListener implements DownloadListener {

  private DownloadNotificationManager manager;

  DownloadNotificationListener(DownloadNotificationManager manager) {
    this.manager = manager;
  }

  @Override
  public final void onDownloadChanged(DownloadInfo2 downloadInfo) {
    if (!manager.tasks.containsKey(downloadInfo.param.url)) {
      return;
    }

    DownloadTask downloadTask = manager.tasks.get(downloadInfo.param.url);

    if (downloadTask == null) {
      return;
    }

    switch (downloadInfo.state) {
      case PENDING:
      case RUNNING:
        // PENDING is shown like RUNNING, so the notification stays ongoing with a progress bar.
        downloadTask.status = DownloadTask.STATUS_RUNNING;
        downloadTask.progress = downloadInfo.progress;
        break;
      case SUCCEED:
        downloadTask.status = DownloadTask.STATUS_DONE;
        downloadTask.progress = 100;
        if (downloadInfo.param.type == DownloadRequestParam.Type.APP) {
          // If the file is missing, the task stays DONE and the notification reads as complete,
          // with no installer.
          if (!FileUtil.exists(downloadInfo.param.filePath)) {
            break;
          }
          DownloadNotificationManager.installApk(manager.context, new File(downloadInfo.param.filePath));
          // INSTALLED only means the installer was launched, and a later notification tap launches
          // it again.
          downloadTask.status = DownloadTask.STATUS_INSTALLED;
        }
        break;
      case FAILED:
        downloadTask.status = DownloadTask.STATUS_FAILED;
        break;
      case CANCELED:
        manager.cancelNotification(downloadInfo.param.url);
        manager.tasks.remove(downloadInfo.param.url);
        // Returning here skips updateNotification, so the notification just cancelled is not
        // posted again.
        return;
    }
    manager.updateNotification(downloadTask);
  }

  @Override
  public final void onDownloadsChanged(List<DownloadInfo2> downloadInfos) {
    // Batch events update only progress, never status.
    for (DownloadInfo2 downloadInfo : downloadInfos) {
      DownloadTask task = manager.tasks.get(downloadInfo.param.url);
      if (task != null) {
        task.progress = downloadInfo.progress;
        manager.updateNotification(task);
      }
    }
  }
}
