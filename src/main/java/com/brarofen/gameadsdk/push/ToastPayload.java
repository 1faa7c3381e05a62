/*
 * Gson target holding the toast text from the "message" key.
 */
package com.brarofen.gameadsdk.push;

final class ToastPayload {
  String message;
}
