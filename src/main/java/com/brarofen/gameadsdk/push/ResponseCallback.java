/*
 * PushActivity's implementation runs the page's named JavaScript function with no arguments.
 */
package com.brarofen.gameadsdk.push;

/**
 * Answers the page once a JsHandler is done.
 */
interface ResponseCallback {

  void onComplete();
}
