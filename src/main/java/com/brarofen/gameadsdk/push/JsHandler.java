/*
 * PushActivity looks these up by name and passes each a callback that answers the page.
 */
package com.brarofen.gameadsdk.push;

/**
 * Handles one call of the push page's JS bridge.
 */
interface JsHandler {

  void handle(String data, ResponseCallback callback);
}
