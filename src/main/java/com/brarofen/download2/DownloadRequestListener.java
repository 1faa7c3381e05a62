/*
 * Routes the request manager's callbacks to the download task whose request id matches. Start and
 * progress events go to every matching task. Completion and error events go to the first match
 * only. If that task's info is then finished, the listener is told before the task is removed from
 * the manager.
 */
package com.brarofen.download2;

import com.brarofen.base.log.Log;
import com.brarofen.net.RequestCallback;

final class DownloadRequestListener implements RequestCallback {

    private DownloadManager downloadManager;

    DownloadRequestListener(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
    }

    @Override
    public final void onStarted(long requestId) {
        // There is no break here, so every task sharing this request id gets onStart.
        for (DownloadTaskBase task : downloadManager.tasks) {
            if (requestId == task.getRequestId()) {
                task.onStart();
            }
        }
    }

    @Override
    public final void onProgress(long requestId) {
        for (DownloadTaskBase task : downloadManager.tasks) {
            if (requestId == task.getRequestId()) {
                task.onProgress();
            }
        }
    }

    @Override
    public final void onCompleted(long requestId) {
        Log.d(DownloadManager.TAG, "request completed requestid = %d", requestId);
        for (DownloadTaskBase task : downloadManager.tasks) {
            if (task.getRequestId() == requestId) {
                task.onComplete();

                // A task whose onComplete starts a further step stays unfinished and is kept, so
                // it can match later callbacks.
                if (task.getInfo().isFinished()) {
                    if (downloadManager.listener != null) {
                        downloadManager.listener.onDownloadChanged(task.getInfo());
                    }
                    downloadManager.removeTask(task);
                }
                // The loop must end right after removeTask, because going on would walk a
                // collection that has just been changed.
                break;
            }
        }
    }

    @Override
    public final void onException(long requestId) {
        Log.d(DownloadManager.TAG, "request exception requestid = %d", requestId);
        for (DownloadTaskBase task : downloadManager.tasks) {
            if (task.getRequestId() == requestId) {
                task.onFail();
                // Only a task whose info ends up finished is reported and removed. One that moves
                // on to another step stays registered.
                if (task.getInfo().isFinished()) {
                    if (downloadManager.listener != null) {
                        downloadManager.listener.onDownloadChanged(task.getInfo());
                    }
                    downloadManager.removeTask(task);
                }
                break;
            }
        }
    }

}
