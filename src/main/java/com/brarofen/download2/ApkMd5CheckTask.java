/*
 * Hashes the downloaded file on a worker thread and compares it with the expected digest held by
 * an AppV2DownloadTask2. On a match the download is marked finished at 100%. On a mismatch the bad
 * file has already been deleted, and the result handler picks the next action from the task's
 * current step: it asks the server for a new address, re-runs verification, or fails the download.
 * The task's fields are only changed from onPostExecute, which AsyncTask runs on the main thread.
 */
package com.brarofen.download2;

import android.os.AsyncTask;

import com.brarofen.base.log.Log;
import com.brarofen.base.utils.FileUtil;
import com.brarofen.base.utils.MD5Utils;
import com.brarofen.download2.AppV2DownloadTask2.DownloadStep;
import com.brarofen.download2.DownloadInfo2.State;
import com.brarofen.net.AsyncHttpRequest;

import java.io.FileInputStream;
import java.io.IOException;

final class ApkMd5CheckTask extends AsyncTask<Void, Integer, Boolean> {

    private AppV2DownloadTask2 task;

    ApkMd5CheckTask(AppV2DownloadTask2 task) {
        this.task = task;
    }

    @Override
    protected final Boolean doInBackground(Void... params) {
        return checkMd5();
    }

    @Override
    protected final void onPostExecute(Boolean result) {
        // A null result counts as a mismatch.
        if (Boolean.TRUE.equals(result)) {
            // Progress is forced to 100 only after the digest matches, so a finished file that
            // fails the check never reports completion.
            task.info.progress = 100;
            task.info.state = State.SUCCEED;
        } else {
            // Checksum did not match: continue with the next step of the current download step
            switch (task.step) {
                case ORIGINAL_URL:
                    AsyncHttpRequest request;
                    try {
                        // A failure to build the request ends the download here and keeps the
                        // exception on the info for whoever reads the final state.
                        request = task.buildRequest();
                    } catch (Exception e) {
                        task.info.state = State.FAILED;
                        task.info.exception = e;
                        Log.d(AppV2DownloadTask2.TAG, "request apk server exception errormsg = %s", e.getMessage());
                        return;
                    }
                    // The new request id replaces the old one, so request callbacks will now match
                    // this task through the new request.
                    task.requestId = task.requestManager.submit(request);
                    // The step moves to GET_URL, so a later mismatch no longer lands in this
                    // branch and no second server request is made.
                    task.step = DownloadStep.GET_URL;
                    task.info.state = State.RUNNING;

                    Log.d(AppV2DownloadTask2.TAG, "request apk server requestId = %d",
                            task.requestId);
                    break;
                case VERIFY:
                    task.verify();
                    break;
                // A mismatch in any other step has no fallback and ends as FAILED.
                default:
                    task.info.state = State.FAILED;
                    break;
            }
        }
    }

    /**
     * Returns true only when the digests match; on a mismatch or a read error it stores the cause
     * on task.info.exception, deletes the file and returns false.
     */
    private Boolean checkMd5() {
        FileInputStream in = null;
        try {
            in = new FileInputStream(task.info.param.filePath);
            String targetMd5 = MD5Utils.md5Digest(in);
            Log.d(AppV2DownloadTask2.TAG, "md5 check source md5 = %s, target md5 = %s", task.md5, targetMd5);
            // This is an exact, case-sensitive string compare, so both digests must use the same
            // letter case.
            if (task.md5.equals(targetMd5)) {
                return true;
            } else {
                task.info.exception = new Exception(String.format("md5 check source md5 = %s, target md5 = %s", task.md5, targetMd5));
            }
        } catch (IOException e) {
            task.info.exception = e;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        // Reached on both the mismatch and the IOException paths, so no file that failed the check
        // is left behind.
        FileUtil.deleteFile(task.info.param.filePath);
        return false;
    }
}
