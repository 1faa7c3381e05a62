// Stand-in for the maker's HTTP library (com.brarofen.net), which can't be had: an HTTP GET of a
// url into a file, run by RequestManager.
package com.brarofen.net;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AsyncHttpRequest {

  private final String url;
  private final String filePath;
  private final List<TrackInfo> trackInfos = new CopyOnWriteArrayList<>();
  private volatile long downloadedBytes;
  private volatile long totalBytes = -1;
  private volatile Exception exception;
  volatile boolean canceled;

  public AsyncHttpRequest(String url, String filePath) {
    this.url = url;
    this.filePath = filePath;
  }

  public long getDownloadedBytes() {
    return downloadedBytes;
  }

  /** -1 while the length is unknown. */
  public long getTotalBytes() {
    return totalBytes;
  }

  public Exception getException() {
    return exception;
  }

  public List<TrackInfo> getTrackInfos() {
    return trackInfos;
  }

  /** Runs the GET; true when the whole body is in the file, false when canceled or failed. */
  boolean execute(Runnable progress) {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(url).openConnection();
      int status = connection.getResponseCode();
      trackInfos.add(new TrackInfo(connection.getURL().toString(), status));
      if (status / 100 != 2) {
        throw new IOException("HTTP " + status + " for " + url);
      }
      totalBytes = connection.getContentLengthLong();
      try (InputStream in = connection.getInputStream();
           OutputStream out = new FileOutputStream(filePath)) {
        byte[] buffer = new byte[8192];
        for (int read; !canceled && (read = in.read(buffer)) != -1; ) {
          out.write(buffer, 0, read);
          downloadedBytes += read;
          progress.run();
        }
      }
      return !canceled;
    } catch (IOException e) {
      exception = e;
      return false;
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}
