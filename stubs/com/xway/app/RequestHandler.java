/*
 * Stand-in for the maker's SDK request hook (com.xway.app.RequestHandler), written only from how this app
 * calls it: a WebView's request goes to intercept(); an answer serves it, null lets the WebView load it itself.
 */
package com.xway.app;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

public interface RequestHandler {
    /** The answer for the request, or null when the handler has none (the WebView then loads it as usual). */
    WebResourceResponse intercept(WebView view, WebResourceRequest request);
}
