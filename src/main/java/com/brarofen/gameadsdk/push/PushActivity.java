/*
 * Registers named handlers, then exposes a bridge object to the page's JavaScript. Each call moves
 * to the UI thread and is looked up by name. A handler that completes makes the page run the
 * function named in the call.
 */
package com.brarofen.gameadsdk.push;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the page of a push. The page calls a handler through
 * {@code PushSdk.call(handlerName, data, callbackFunctionName)}.
 */
public class PushActivity extends Activity {

  public static final String EXTRA_URL = "url";
  public static final String EXTRA_TITLE = "title";

  private final Map<String, JsHandler> handlers = new HashMap<String, JsHandler>();
  private WebView webView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Registered before the page loads, so its first calls find them.
    handlers.put("toast", new ToastCallback());
    handlers.put("impression", new ImpressionCallback(this));

    webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.addJavascriptInterface(new JsBridge(), "PushSdk");
    setContentView(webView);
    setTitle(getIntent().getStringExtra(EXTRA_TITLE));
    webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
  }

  final class JsBridge {

    @JavascriptInterface
    public void call(final String handlerName, final String data, final String callbackName) {
      // WebView calls JavascriptInterface methods on a background thread; moving to the UI thread
      // keeps the handler map and the WebView on one thread.
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          JsHandler handler = handlers.get(handlerName);
          // An unknown name is dropped, and the page never gets its callback.
          if (handler == null) {
            return;
          }
          handler.handle(data, new ResponseCallback() {
            @Override
            public void onComplete() {
              webView.loadUrl("javascript:" + callbackName + "()");
            }
          });
        }
      });
    }
  }
}
