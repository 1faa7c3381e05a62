/*
 * Gson target for bridge JSON, and only "url" is read.
 */
package com.brarofen.gameadsdk.push;

final class PushPayload {
  String url;
}
