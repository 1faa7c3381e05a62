// Stand-in for the maker's HTTP library (com.brarofen.net), which can't be had: what a request
// reports, on the main thread, by its id.
package com.brarofen.net;

public interface RequestCallback {

  void onStarted(long requestId);

  void onProgress(long requestId);

  void onCompleted(long requestId);

  void onException(long requestId);
}
