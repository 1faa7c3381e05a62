/*
 * Keeps download tasks keyed by URL, starts them through the download engine, and shows one
 * notification per task. startDownload builds a timestamped .apk path under external storage and
 * records the task. It starts the download at once on Wi-Fi and otherwise leaves the task paused.
 * One registered receiver handles notification taps (pause, resume or reopen the installer) and
 * connectivity changes (resume everything on Wi-Fi, pause everything otherwise). The task map is
 * shared with the listener, which writes status and progress and then calls updateNotification.
 */
package com.brarofen.gameadsdk.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.umeng.analytics.MobclickAgent;
import com.brarofen.base.storage.StorageManager;
import com.brarofen.base.utils.FileNameUtil;
import com.brarofen.download2.DownloadManager;
import com.brarofen.download2.DownloadRequestParam;
import com.brarofen.gameadsdk.core.SdkCore;
import com.brarofen.udid.UDIDUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class DownloadNotificationManager {
  // 注册系统广播接收器
  private BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if ("com.brarofen.push_sdk.DownloadNotificationManager.BroadcastReceiver"
          .equals(intent.getAction())) {
        String taskId = intent.getStringExtra("id");
        // 获取任务id
        if (TextUtils.isEmpty(taskId) || intent.getBooleanExtra("delete", false)) {
          return;
        }
        DownloadTask task = tasks.get(taskId);
        if (null == task) {
          // 任务已不存在, 清除其通知
          cancelNotification(taskId);
          return;
        }
        // A tap toggles RUNNING to PAUSED and PAUSED or FAILED back to running. INSTALLED reopens
        // the installer for the saved file, and DONE does nothing.
        switch (task.status) {
          case DownloadTask.STATUS_RUNNING:
            // 如果是下载中的任务, 暂停它
            pauseTask(taskId, task);
            break;
          case DownloadTask.STATUS_PAUSED:
          case DownloadTask.STATUS_FAILED:
            // 如果是失败或已暂停的任务, 重新下载
            resumeTask(task);
            break;
          case DownloadTask.STATUS_INSTALLED:
            installApk(context, new File(task.requestParam.filePath));
            break;
          default:
            break;
        }
      } else if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // A null network (no connection) and a mobile network both count as not Wi-Fi, so every
        // running task is paused.
        if (null != info && info.getType() == ConnectivityManager.TYPE_WIFI) {
          resumeAllTasks();
        } else {
          pauseAllTasks();
        }
      }
    }
  };

  /**
   * Package-private so the listener can pass it to installApk.
   */
  final Context context;
  private final NotificationManager notificationManager;

  /**
   * Opens the system viewer for the file as an APK through a file URI. NEW_TASK is set because the
   * context may not be an Activity. A null file does nothing.
   */
  static void installApk(Context context, File apkFile) {
    if (null != apkFile) {
      Intent intent = new Intent();
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.setAction(Intent.ACTION_VIEW);
      intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
      context.startActivity(intent);
    }
  }

  /**
   * Keyed by download URL, which is also each task's taskId and the source of its notification id.
   */
  final Map<String, DownloadTask> tasks;

  private DownloadManager downloadManager;
  private ConnectivityManager connectivityManager;

  /**
   * The receiver is registered before the download engine exists, and the engine reports to a
   * listener bound to this manager.
   */
  public DownloadNotificationManager(Context context) {
    this.context = context;
    this.notificationManager = (NotificationManager) context.getSystemService(
        Context.NOTIFICATION_SERVICE);
    this.tasks = new HashMap<String, DownloadTask>();

    // 初始化 receiver
    IntentFilter receiverFilter = new IntentFilter();
    receiverFilter.addAction("com.brarofen.push_sdk.DownloadNotificationManager.BroadcastReceiver");
    receiverFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
    context.registerReceiver(receiver, receiverFilter);

    // 初始化下载相关模块
    downloadManager = new DownloadManager(context, UDIDUtil.getUDID(context),
                                          new DownloadNotificationListener(this), "gameadsdk");
    connectivityManager = (ConnectivityManager) context.getSystemService(
        Context.CONNECTIVITY_SERVICE);
  }

  /**
   * Example: folder "/sdcard" and title "Game" give "/sdcard/Download/" plus the cleaned title,
   * "_", the current millis and ".apk". A null title gives "/sdcard/Download/<millis>.apk". Any
   * IOException returns silently, so no task and no notification are created.
   */
  public final void startDownload(String url, String title) {
    String targetFolder = null;
    String targetFileName = title;

    try {
      targetFolder = StorageManager.getInstance().getExternalStorageDirectory(-1L);
      if (!TextUtils.isEmpty(targetFolder)) {
        targetFolder = targetFolder + "/Download/";
        File folder = new File(targetFolder);
        if (!folder.exists()) {
          if (!folder.mkdirs()) {
            // Clearing the folder turns a failed mkdirs into the "no target Folder" IOException
            // below.
            targetFolder = null;
          }
        }
      }
      if (TextUtils.isEmpty(targetFolder)) {
        throw new IOException("no target Folder");
      }

      targetFolder = targetFolder.replaceFirst("file://", "");
      final String suffix = ".apk";
      if (!targetFolder.endsWith("/")) {
        targetFolder = targetFolder + "/";
      }

      final File folder = new File(targetFolder);
      if (!folder.exists()) {
        if (!folder.mkdirs()) {
          throw new IOException("unable to make folder");
        }
      }

      if (!TextUtils.isEmpty(title)) {
        targetFileName = FileNameUtil.removeIllegalChars(title);
      }

      final StringBuilder targetDestination = new StringBuilder();
      targetDestination.append(targetFolder);
      if (!TextUtils.isEmpty(targetFileName)) {
        targetDestination.append(targetFileName);
        targetDestination.append('_');
      }
      // The millisecond suffix keeps repeated downloads with the same title from sharing one file.
      targetDestination.append(System.currentTimeMillis());
      if (!TextUtils.isEmpty(suffix)) {
        targetDestination.append(suffix);
      }

      targetFileName = targetDestination.toString();
    } catch (IOException e) {
      return;
    }

    // A URL that already has a task is ignored, although the path and folder were already prepared
    // above.
    if (!tasks.containsKey(url)) {
      DownloadRequestParam requestParam = new DownloadRequestParam();
      requestParam.type = DownloadRequestParam.Type.APP;
      requestParam.url = url;
      requestParam.filePath = targetFileName;

      DownloadTask task = new DownloadTask();
      task.taskId = url;
      task.createdTime = System.currentTimeMillis();
      task.requestParam = requestParam;
      task.title = TextUtils.isEmpty(title) ? "new apk" : title;
      tasks.put(url, task);

      // Off Wi-Fi the task is recorded as PAUSED without touching the engine. The connectivity
      // branch of the receiver starts it later.
      NetworkInfo info = connectivityManager.getActiveNetworkInfo();
      if (null != info && info.getType() == ConnectivityManager.TYPE_WIFI) {
        task.status = DownloadTask.STATUS_RUNNING;
        downloadManager.start(requestParam);
      } else {
        task.status = DownloadTask.STATUS_PAUSED;
      }

      updateNotification(task);
      trackDownloadEvent(title, "start");
    }
  }

  // pause downloading task
  private void pauseTask(String key, DownloadTask task) {
    // Only RUNNING tasks change. The notification shows "paused" before the engine is asked to
    // pause.
    if (task.status == DownloadTask.STATUS_RUNNING) {
      task.status = DownloadTask.STATUS_PAUSED;
      updateNotification(task);
      downloadManager.pause(key);
      trackDownloadEvent(task.title, "pause");
    }
  }

  /**
   * Logs a "download" analytics event with title and status, using the SDK core's context rather
   * than this manager's.
   */
  private static void trackDownloadEvent(String title, String status) {
    HashMap<String, String> map = new HashMap<String, String>();
    map.put("title", title);
    map.put("status", status);
    MobclickAgent.onEvent(SdkCore.getInstance().getContext(), "download", map);
  }

  // resume failed/paused task
  private void resumeTask(DownloadTask task) {
    // No notification refresh happens here. The notification changes only when the listener next
    // reports this URL.
    if (task.status == DownloadTask.STATUS_FAILED ||
        task.status == DownloadTask.STATUS_PAUSED) {
      downloadManager.start(task.requestParam);
      task.status = DownloadTask.STATUS_RUNNING;
      trackDownloadEvent(task.title, "resume");
    }
  }

  // pause all downloading tasks
  private void pauseAllTasks() {
    // pauseTask and resumeTask never add or remove entries, so iterating the live map is fine.
    for (Map.Entry<String, DownloadTask> entry : tasks.entrySet()) {
      pauseTask(entry.getKey(), entry.getValue());
    }
  }

  // resume all failed/paused tasks
  private void resumeAllTasks() {
    for (Map.Entry<String, DownloadTask> entry : tasks.entrySet()) {
      resumeTask(entry.getValue());
    }
  }

  /**
   * An unknown status returns before anything is posted. FAILED and DONE/INSTALLED log an
   * analytics event on every call, so each refresh in those states logs again.
   */
  void updateNotification(DownloadTask downloadTask) {
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
    builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
    builder.setAutoCancel(false);
    builder.setOngoing(false);
    builder.setContentTitle(downloadTask.title);
    switch (downloadTask.status) {
      case DownloadTask.STATUS_RUNNING:
        builder.setOngoing(true);
        // The bar is determinate on a 0–100 scale, matching the percent held in progress.
        builder.setProgress(100, downloadTask.progress, false);
        break;
      case DownloadTask.STATUS_PAUSED:
        builder.setContentText("暂停");
        break;
      case DownloadTask.STATUS_FAILED:
        builder.setContentText("任务失败");
        trackDownloadEvent(downloadTask.title, "failed");
        break;
      case DownloadTask.STATUS_DONE:
      case DownloadTask.STATUS_INSTALLED:
        builder.setContentText("任务完成");
        trackDownloadEvent(downloadTask.title, "success");
        break;
      default:
        return;
    }

    // Fixing "when" to the creation time keeps the notification timestamp stable across progress
    // refreshes.
    if (tasks.get(downloadTask.taskId) != null) {
      // 保持与当前任务状态中的创建时间一致
      builder.setWhen(tasks.get(downloadTask.taskId).createdTime);
    }

    // The content and delete PendingIntents use request codes hashCode and hashCode+1 so they stay
    // separate. FLAG_UPDATE_CURRENT refreshes their extras.
    builder.setContentIntent(PendingIntent.getBroadcast(context, downloadTask.taskId.hashCode(),
                                                        buildActionIntent(downloadTask.taskId),
                                                        PendingIntent.FLAG_UPDATE_CURRENT));

    // setDeleteIntent
    Intent actionIntent = buildActionIntent(downloadTask.taskId);
    actionIntent.putExtra("delete", true);
    builder.setDeleteIntent(PendingIntent.getBroadcast(context, downloadTask.taskId.hashCode() + 1,
                                                       actionIntent,
                                                       PendingIntent.FLAG_UPDATE_CURRENT));

    // notify
    try {
      // The notification id is the URL's hashCode, which is what cancelNotification uses to remove
      // it.
      notificationManager.notify(downloadTask.taskId.hashCode(), builder.build());
    } catch (Exception e) {
      // 通知失败时忽略
    }
  }

  void cancelNotification(String taskId) {
    notificationManager.cancel(taskId.hashCode());
  }

  private Intent buildActionIntent(String taskId) {
    // The action matches the receiver's filter, and setPackage keeps the broadcast within this
    // app.
    Intent intent = new Intent("com.brarofen.push_sdk.DownloadNotificationManager.BroadcastReceiver");
    intent.setPackage(context.getPackageName());
    intent.putExtra("id", taskId);
    return intent;
  }
}
