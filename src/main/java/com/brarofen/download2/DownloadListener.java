/*
 * Receives state changes for a single download or for a batch.
 */
package com.brarofen.download2;

import java.util.List;

public interface DownloadListener {

    void onDownloadChanged(DownloadInfo2 info);

    void onDownloadsChanged(List<DownloadInfo2> infos);
}
