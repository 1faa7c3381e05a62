/*
 * A plain mutable holder filled by the caller; type picks the kind of task in
 * DownloadManager.start.
 */
package com.brarofen.download2;

/**
 * What to download and where: the url, the target file, and the md5 that the file must match
 * (none for no check).
 */
public final class DownloadRequestParam {

    public enum Type {
        APP, FILE
    }

    public Type type;
    public String url;
    public String filePath;
    public String md5;
}
