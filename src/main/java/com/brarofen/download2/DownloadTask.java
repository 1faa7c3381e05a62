/*
 * Maps request events onto DownloadInfo2. Start and progress mark RUNNING, completion either
 * succeeds or goes to FileMd5CheckTask, and failure and cancel end the download. onUpdate, called
 * on each poll, turns the request's byte counts into percent and speed.
 */
package com.brarofen.download2;

import com.brarofen.download2.DownloadInfo2.State;
import com.brarofen.net.AsyncHttpRequest;
import com.brarofen.net.RequestManager;

/**
 * Downloads param.url into param.filePath; its request is submitted when the task is created.
 */
class DownloadTask extends DownloadTaskBase {

    static final String TAG = "DownloadTask";

    // Bytes the current request had done at the last poll.
    private long lastBytes;

    DownloadTask(DownloadRequestParam param, String tag, RequestManager requestManager) {
        super(param, tag, requestManager);
        this.requestId = requestManager.submit(new AsyncHttpRequest(param.url, param.filePath));
    }

    @Override
    void onStart() {
        // A new request counts its bytes from zero.
        lastBytes = 0;
        info.state = State.RUNNING;
    }

    @Override
    void onProgress() {
        info.state = State.RUNNING;
    }

    @Override
    void onComplete() {
        if (info.param.md5 != null) {
            // Stays RUNNING until the check ends.
            new FileMd5CheckTask(this).execute();
        } else {
            info.progress = 100;
            info.state = State.SUCCEED;
        }
    }

    @Override
    void onFail() {
        // Takes the exception the request recorded, so for example an HTTP 404 reaches the
        // listener.
        info.exception = requestManager.getRequest(requestId).getException();
        info.state = State.FAILED;
    }

    @Override
    void onCancel() {
        requestManager.cancel(requestId);
        info.state = State.CANCELED;
    }

    @Override
    void onWebDownload() {
    }

    @Override
    void onUpdate() {
        AsyncHttpRequest request = requestManager.getRequest(requestId);
        long bytes = request.getDownloadedBytes();
        if (request.getTotalBytes() > 0) {
            // Only with a known length; otherwise progress keeps its last value. Multiplying as
            // long before dividing avoids overflow: 300 of 1200 bytes gives 25.
            info.progress = (int) (bytes * 100 / request.getTotalBytes());
        }
        // The sample is the bytes gained since the previous poll, e.g. 6144 after 4096 gives 2048;
        // SpeedCalculator makes it bytes a second.
        info.speed = speedCalculator.addSample(bytes - lastBytes);
        lastBytes = bytes;
    }
}
