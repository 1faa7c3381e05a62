/*
 * A download task whose lifecycle hooks all do nothing, so the request and poll callbacks leave
 * its state untouched. Calling onWebDownload on it always throws IllegalStateException.
 */
package com.brarofen.download2;

import com.brarofen.net.RequestManager;

final class WebDownloadStub extends DownloadTaskBase {

    WebDownloadStub(DownloadRequestParam param, String tag, RequestManager requestManager) {
        super(param, tag, requestManager);
    }

    @Override
    final void onStart() {
    }

    @Override
    final void onProgress() {
    }

    @Override
    final void onComplete() {
    }

    @Override
    final void onFail() {
    }

    @Override
    final void onWebDownload() {
        throw new IllegalStateException("no webdownload version");
    }

    @Override
    final void onCancel() {

    }

    @Override
    final void onUpdate() {
    }

}
