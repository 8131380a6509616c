/*
 * Stand-in for the maker's SDK request hook (com.xway.app.RequestHandler), written only from how this app
 * calls it: an answer serves a WebView's request, null lets the WebView load it itself.
 */
package com.xway.app;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

public interface RequestHandler {
    WebResourceResponse intercept(WebView view, WebResourceRequest request);
}
