package com.xway.web;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

// SHELL: to be written for real (issue 4)
public class PowerWebView extends WebView {
    public interface Client {
        String resolveUrl(String url);

        WebResourceResponse shouldIntercept(WebView v, WebResourceRequest r);

        boolean onReceivedError(WebView v, WebResourceRequest r, WebResourceError e);

        boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params);

        void onHideCustomView();

        void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

        void onProgressChanged(WebView v, int progress);
    }

    public PowerWebView(Context context) { super(context); }

    public void setBridge(WebBridge bridge) {}

    public void setClient(Client client) {}

    public void loadPage(Activity activity, String url) {}

    public void openMode(Activity activity, int mode) {}

    public void setErrorRedirectURL(String url) {}
}
