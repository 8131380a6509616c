/*
 * Stand-in for the maker's SDK web clients (com.xway.web.WebClients): the Factory an app hands to the web
 * view activities, and the PowerWebView those activities make with it.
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

    /** A web view whose requests and failed pages go to the factory, with the factory's bridge to the host. */
    public static PowerWebView create(Factory factory, Activity activity, WebBridge.Host host) {
        PowerWebView view = new PowerWebView(activity);
        view.setClient(new PowerWebView.Client() {
            @Override
            public String resolveUrl(String url) {
                return url;
            }

            @Override
            public WebResourceResponse shouldIntercept(WebView v, WebResourceRequest r) {
                return factory.shouldIntercept(v, r);
            }

            @Override
            public boolean onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                return factory.onReceivedError(v, r, e);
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
        });
        view.setBridge(factory.createBridge(view, activity, host));
        return view;
    }
}
