package com.xway.app;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

// SHELL: to be written for real (issue 4)
public interface RequestHandler {
    WebResourceResponse intercept(WebView view, WebResourceRequest request);
}
