/*
 * Holds the progress, speed, failure and state of one download; the tasks write these fields and
 * listeners read them.
 */
package com.brarofen.download2;

/**
 * State of one download as reported to the DownloadListener.
 */
public final class DownloadInfo2 {

    public enum State {
        PENDING, RUNNING, SUCCEED, FAILED, CANCELED
    }

    public final DownloadRequestParam param;
    public State state = State.PENDING;
    // Percent, 0 to 100.
    public int progress;
    // Bytes a second.
    public long speed;
    public Exception exception;

    DownloadInfo2(DownloadRequestParam param) {
        this.param = param;
    }

    /**
     * SUCCEED, FAILED and CANCELED are final; PENDING and RUNNING are not.
     */
    public final boolean isFinished() {
        return state == State.SUCCEED || state == State.FAILED || state == State.CANCELED;
    }
}
