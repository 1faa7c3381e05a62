// Stand-in for the maker's HTTP library (com.brarofen.net), which can't be had: runs each request
// on a background thread and reports it to the callback on the main thread.
package com.brarofen.net;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class RequestManager {

  private static final long PROGRESS_INTERVAL_MS = 200L;

  private final RequestCallback callback;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final ExecutorService executor = Executors.newCachedThreadPool();
  private final Map<Long, AsyncHttpRequest> requests = new ConcurrentHashMap<>();
  private final AtomicLong lastId = new AtomicLong();

  public RequestManager(RequestCallback callback) {
    this.callback = callback;
  }

  /** Starts the request and returns its new id. */
  public long submit(final AsyncHttpRequest request) {
    final long id = lastId.incrementAndGet();
    requests.put(id, request);
    executor.execute(() -> {
      post(request, () -> callback.onStarted(id));
      long[] lastProgress = {0L};
      boolean done = request.execute(() -> {
        long now = SystemClock.uptimeMillis();
        if (now - lastProgress[0] >= PROGRESS_INTERVAL_MS) {
          lastProgress[0] = now;
          post(request, () -> callback.onProgress(id));
        }
      });
      post(request, done ? () -> callback.onCompleted(id) : () -> callback.onException(id));
    });
    return id;
  }

  public AsyncHttpRequest getRequest(long requestId) {
    return requests.get(requestId);
  }

  /** Stops the request; it reports nothing more. */
  public void cancel(long requestId) {
    AsyncHttpRequest request = requests.remove(requestId);
    if (request != null) {
      request.canceled = true;
    }
  }

  private void post(AsyncHttpRequest request, Runnable report) {
    handler.post(() -> {
      if (!request.canceled) {
        report.run();
      }
    });
  }
}
