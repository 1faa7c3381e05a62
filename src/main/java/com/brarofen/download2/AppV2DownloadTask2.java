/*
 * Adds one retry to the md5 check of APK downloads: a completed file with an md5 goes to
 * ApkMd5CheckTask rather than the parent's FileMd5CheckTask. buildRequest makes the second fetch
 * of the same file, and verify ends the task when that copy fails as well.
 */
package com.brarofen.download2;

import android.net.Uri;

import com.brarofen.base.log.Log;
import com.brarofen.download2.DownloadInfo2.State;
import com.brarofen.net.AsyncHttpRequest;
import com.brarofen.net.RequestManager;

/**
 * APK download whose copy, when it fails the md5 check, is fetched once more from the apk server
 * for this device (ApkMd5CheckTask), and verified again.
 */
final class AppV2DownloadTask2 extends DownloadTask {

    static final String TAG = "AppV2DownloadTask2";

    enum DownloadStep {
        ORIGINAL_URL, GET_URL, VERIFY
    }

    /**
     * onComplete only ever moves GET_URL on to VERIFY, before the check runs, so a completion that
     * follows GET_URL is checked in VERIFY.
     */
    DownloadStep step = DownloadStep.ORIGINAL_URL;
    final String md5;
    private final String udid;

    AppV2DownloadTask2(DownloadRequestParam param, String tag, RequestManager requestManager,
                       String udid) {
        super(param, tag, requestManager);
        this.md5 = param.md5;
        this.udid = udid;
    }

    @Override
    final void onComplete() {
        // No md5 to check, so the parent marks the download SUCCEED at 100 percent.
        if (md5 == null) {
            super.onComplete();
            return;
        }
        if (step == DownloadStep.GET_URL) {
            step = DownloadStep.VERIFY;
        }
        new ApkMd5CheckTask(this).execute();
    }

    /**
     * A request for the same APK into the same file, its udid parameter set to this device's.
     */
    final AsyncHttpRequest buildRequest() throws Exception {
        // Every udid parameter is dropped and one with this device's udid goes last; other
        // parameters keep their order and repeats. Example: ?ch=7 gives ?ch=7&udid=device-1, and
        // ?udid=old gives ?udid=device-1.
        Uri original = Uri.parse(info.param.url);
        Uri.Builder builder = original.buildUpon().clearQuery();
        for (String name : original.getQueryParameterNames()) {
            if (!"udid".equals(name)) {
                for (String value : original.getQueryParameters(name)) {
                    builder.appendQueryParameter(name, value);
                }
            }
        }
        builder.appendQueryParameter("udid", udid);
        // Same filePath as the first copy, which the new body overwrites; the request is only
        // built here, not submitted.
        return new AsyncHttpRequest(builder.build().toString(), info.param.filePath);
    }

    /**
     * The copy from the apk server failed the check too: the download ends FAILED.
     */
    final void verify() {
        // Logs the exception already in info; this method changes only the state.
        Log.d(TAG, "verify failed errormsg = %s", info.exception);
        info.state = State.FAILED;
    }
}
