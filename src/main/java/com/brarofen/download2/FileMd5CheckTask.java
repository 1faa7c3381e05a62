/*
 * Hashes a downloaded file on a worker thread and compares it with the md5 given in the request
 * parameters. On the main thread it then sets the final state: SUCCEED when the digests match,
 * FAILED otherwise. Unlike the APK check, it has no retry path.
 */
package com.brarofen.download2;

import android.os.AsyncTask;

import com.brarofen.base.log.Log;
import com.brarofen.base.utils.FileUtil;
import com.brarofen.base.utils.MD5Utils;
import com.brarofen.download2.DownloadInfo2.State;

import java.io.FileInputStream;
import java.io.IOException;

final class FileMd5CheckTask extends AsyncTask<Void, Integer, Boolean> {

    private DownloadTask task;

    FileMd5CheckTask(DownloadTask task) {
        this.task = task;
    }

    @Override
    protected final Boolean doInBackground(Void... params) {
        return checkMd5();
    }

    @Override
    protected final void onPostExecute(Boolean result) {
        // Progress is set to 100 even when the check fails, so a failed download still shows as
        // fully transferred.
        task.info.progress = 100;
        if (Boolean.TRUE.equals(result)) {
            task.info.state = State.SUCCEED;
        } else {
            task.info.state = State.FAILED;
        }
    }

    /**
     * Returns true only on a match. On a mismatch it records an exception naming both digests. On
     * a read error it records that IOException. Either way the file is then deleted.
     */
    private Boolean checkMd5() {
        FileInputStream in = null;
        try {
            in = new FileInputStream(task.info.param.filePath);
            String targetMd5 = MD5Utils.md5Digest(in);
            Log.d(DownloadTask.TAG, "md5 check source md5 = %s, target md5 = %s", task.info.param.md5, targetMd5);
            // The expected md5 comes from the request parameters and must use the same letter case
            // as MD5Utils output to match.
            if (task.info.param.md5.equals(targetMd5)) {
                return true;
            } else {
                task.info.exception = new Exception(String.format("md5 check source md5 = %s, target md5 = %s", task.info.param.md5, targetMd5));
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
        FileUtil.deleteFile(task.info.param.filePath);
        return false;
    }
}
