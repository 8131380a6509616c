package com.xway.web;

import android.app.Activity;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

// SHELL: to be written for real (issue 4)
public class WebClients {
    public interface Factory {
        WebResourceResponse shouldIntercept(WebView v, WebResourceRequest r);

        boolean onReceivedError(WebView v, WebResourceRequest r, WebResourceError e);

        WebBridge createBridge(PowerWebView webView, Activity a, WebBridge.Host host);
    }
}
