// Stand-in for the maker's repackaged Gson: hands on to com.google.code.gson:gson.
package com.brarofen.gson;

public final class Gson {

  private final com.google.gson.Gson gson = new com.google.gson.Gson();

  public <T> T fromJson(String json, Class<T> type) {
    return gson.fromJson(json, type);
  }
}
