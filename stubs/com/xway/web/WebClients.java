/*
 * Stand-in for the maker's SDK web clients (com.xway.web.WebClients): the Factory an app hands to the
 * SDK's web view activities, and the PowerWebView.Client those activities make of it.
 */
package com.xway.web;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

public class WebClients {
    /** The app's part of a web view activity: its requests, its failed pages and its bridge. */
    public interface Factory {
        WebResourceResponse shouldIntercept(WebView v, WebResourceRequest r);

        boolean onReceivedError(WebView v, WebResourceRequest r, WebResourceError e);

        WebBridge createBridge(PowerWebView webView, Activity a, WebBridge.Host host);
    }

    /** A client whose requests and errors go to the factory; URLs are taken as they are. */
    public static PowerWebView.Client client(Factory factory) {
        return new PowerWebView.Client() {
            @Override
            public String resolveUrl(String url) {
                return url;
            }

            @Override
            public WebResourceResponse shouldIntercept(WebView v, WebResourceRequest r) {
                return factory != null ? factory.shouldIntercept(v, r) : null;
            }

            @Override
            public boolean onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                return factory != null && factory.onReceivedError(v, r, e);
            }

            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
                return false;
            }

            @Override
            public void onHideCustomView() {
            }

            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            }

            @Override
            public void onProgressChanged(WebView v, int progress) {
            }
        };
    }

    /** The factory's bridge for the view, or a DefaultBridge when there is no factory. */
    public static WebBridge bridge(Factory factory, PowerWebView view, Activity a, WebBridge.Host host) {
        WebBridge b = factory != null ? factory.createBridge(view, a, host) : null;
        return b != null ? b : new DefaultBridge(view, a, host);
    }
}
