// Stand-in for the maker's HTTP library (com.brarofen.net), which can't be had: the url and status
// of a response.
package com.brarofen.net;

public final class TrackInfo {

  public final String url;
  public final int status;

  TrackInfo(String url, int status) {
    this.url = url;
    this.status = status;
  }
}
