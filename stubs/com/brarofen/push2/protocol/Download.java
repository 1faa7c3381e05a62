// Stand-in for the maker's push client (com.brarofen.push2), which can't be had: a download push.
package com.brarofen.push2.protocol;

public final class Download {

  private final String type;
  private final String url;
  private final String title;

  public Download(String type, String url, String title) {
    this.type = type;
    this.url = url;
    this.title = title;
  }

  public String getType() {
    return type;
  }

  public String getUrl() {
    return url;
  }

  public String getTitle() {
    return title;
  }
}
