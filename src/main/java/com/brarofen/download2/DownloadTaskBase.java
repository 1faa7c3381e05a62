/*
 * Holds the state shared by a download task: the request manager, the id of its current request, a
 * DownloadInfo2 built from the request parameters, and a speed calculator. Subclasses fill in the
 * lifecycle hooks. These are driven by the request listener, which matches callbacks on
 * getRequestId, and by the poll runnable, which reads getInfo.
 */
package com.brarofen.download2;

import com.brarofen.net.RequestManager;
import com.brarofen.net.TrackInfo;

import java.util.List;

abstract class DownloadTaskBase {

    protected final String tag;
    protected final RequestManager requestManager;
    protected final SpeedCalculator speedCalculator;

    protected long requestId;
    protected final DownloadInfo2 info;

    DownloadTaskBase(DownloadRequestParam param, String tag, RequestManager requestManager) {
        this.speedCalculator = new SpeedCalculator();
        // A value of -1 means no request has been submitted yet, so no real request callback
        // matches this task.
        this.requestId = -1L;
        this.tag = tag;
        this.requestManager = requestManager;
        this.info = new DownloadInfo2(param);
    }

    abstract void onStart();

    abstract void onProgress();

    abstract void onComplete();

    abstract void onFail();

    abstract void onCancel();

    abstract void onWebDownload();

    abstract void onUpdate();

    List<TrackInfo> getTrackInfoList() {
        // Looks up the request by the current id, so it needs a request that has been submitted
        // and is still known to the manager.
        return requestManager.getRequest(requestId).getTrackInfos();
    }

    final DownloadInfo2 getInfo() {
        return info;
    }

    final long getRequestId() {
        return requestId;
    }

    final String getUrl() {
        return info.param.url;
    }

}
