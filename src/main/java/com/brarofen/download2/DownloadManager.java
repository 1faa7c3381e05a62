/*
 * Keeps the live tasks in one list: start builds a task, whose constructor submits its request,
 * and schedules a poll, while pause cancels a task and drops it. Request events come back through
 * the DownloadRequestListener built around this manager, and the poll runnable is built around it
 * too, sharing the task list and listener.
 */
package com.brarofen.download2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brarofen.net.RequestManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts and pauses downloads, and polls the running ones every 500 ms on the main thread.
 */
public final class DownloadManager {

    public static final String TAG = "DownloadManager";
    // SpeedCalculator turns a sample taken over this interval into bytes a second.
    private static final long POLL_INTERVAL_MS = 500L;

    final List<DownloadTaskBase> tasks = new ArrayList<DownloadTaskBase>();
    final DownloadListener listener;

    private final String udid;
    private final String tag;
    private final RequestManager requestManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final DownloadPollRunnable pollRunnable = new DownloadPollRunnable(this);

    public DownloadManager(Context context, String udid, DownloadListener listener, String tag) {
        this.udid = udid;
        this.listener = listener;
        this.tag = tag;
        this.requestManager = new RequestManager(new DownloadRequestListener(this));
    }

    public final void start(DownloadRequestParam param) {
        // Only APP gets the udid re-fetch; FILE and a null type both make a plain DownloadTask.
        if (param.type == DownloadRequestParam.Type.APP) {
            tasks.add(new AppV2DownloadTask2(param, tag, requestManager, udid));
        } else {
            tasks.add(new DownloadTask(param, tag, requestManager));
        }
        schedulePoll();
    }

    /**
     * Stops the task of this url and drops it, with no report to the listener.
     */
    public final void pause(String url) {
        for (DownloadTaskBase task : tasks) {
            // Only the first task with this url is stopped; returning right after the removal also
            // keeps the loop from iterating a list it has just changed.
            if (task.getUrl().equals(url)) {
                task.onCancel();
                removeTask(task);
                return;
            }
        }
    }

    final void removeTask(DownloadTaskBase task) {
        tasks.remove(task);
    }

    final void schedulePoll() {
        // Removing first leaves at most one pending poll, so starts in quick succession push the
        // next poll to 500 ms after the latest.
        handler.removeCallbacks(pollRunnable);
        handler.postDelayed(pollRunnable, POLL_INTERVAL_MS);
    }
}
