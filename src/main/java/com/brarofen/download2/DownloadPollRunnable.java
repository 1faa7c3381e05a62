/*
 * Makes one polling pass over the manager's tasks. Running tasks get onUpdate. Tasks that
 * succeeded, failed or were canceled are collected, then removed and reported one by one. The info
 * of every task in the pass is then sent as one batch. Another pass is scheduled while any task
 * remains.
 */
package com.brarofen.download2;

import java.util.LinkedList;
import java.util.List;

final class DownloadPollRunnable implements Runnable {

    private DownloadManager downloadManager;

    DownloadPollRunnable(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
    }

    @Override
    public final void run() {
        List<DownloadInfo2> infos = new LinkedList<DownloadInfo2>();
        // Finished tasks are removed in a second loop, so downloadManager.tasks is not changed
        // while the first loop walks it.
        List<DownloadTaskBase> completeOrFail = new LinkedList<DownloadTaskBase>();
        for (DownloadTaskBase task : downloadManager.tasks) {
            DownloadInfo2 info = task.getInfo();
            switch (info.state) {
                case RUNNING:
                    task.onUpdate();
                    break;
                case SUCCEED:
                case FAILED:
                case CANCELED:
                    completeOrFail.add(task);
                    break;
            }
            // Finished tasks are added too, so the batch also carries their final state.
            infos.add(task.getInfo());
        }
        for (DownloadTaskBase task : completeOrFail) {
            downloadManager.removeTask(task);
            if (downloadManager.listener != null) {
                downloadManager.listener.onDownloadChanged(task.getInfo());
            }
        }
        if (!infos.isEmpty()) {
            if (downloadManager.listener != null) {
                downloadManager.listener.onDownloadsChanged(infos);
            }
        }
        // Polling stops by itself once the last task has been removed.
        if (!downloadManager.tasks.isEmpty()) {
            downloadManager.schedulePoll();
        }
    }
}
