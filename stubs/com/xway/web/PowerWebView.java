/*
 * Stand-in for the maker's SDK web view (com.xway.web.PowerWebView), written only from how this app calls it:
 * a WebView with JavaScript on, whose requests, failed pages and chrome events go to its Client, and whose
 * bridge the page calls as WebBridge.JS_NAME.
 */
package com.xway.web;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PowerWebView extends WebView {
    public interface Client {
        /** The full URL for one without a scheme. */
        String resolveUrl(String url);

        WebResourceResponse shouldIntercept(WebView v, WebResourceRequest r);

        boolean onReceivedError(WebView v, WebResourceRequest r, WebResourceError e);

        boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params);

        void onHideCustomView();

        void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

        void onProgressChanged(WebView v, int progress);
    }

    private WebBridge bridge;
    private Client client;

    public PowerWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                return client != null ? client.shouldIntercept(v, r) : null;
            }

            @Override
            public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                if (client != null) client.onReceivedError(v, r, e);
            }

            @Override
            public void onPageStarted(WebView v, String url, Bitmap favicon) {
                if (bridge != null) bridge.host.onUrlChanged(url);
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView v, int progress) {
                if (client != null) client.onProgressChanged(v, progress);
            }

            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> callback, FileChooserParams params) {
                return client != null && client.onShowFileChooser(v, callback, params);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                if (client != null) client.onShowCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {
                if (client != null) client.onHideCustomView();
            }
        });
    }

    public void setBridge(WebBridge bridge) {
        this.bridge = bridge;
        addJavascriptInterface(bridge, WebBridge.JS_NAME);
    }

    public void setClient(Client client) {
        this.client = client;
    }

    /** Loads the URL; one without a scheme is resolved by the client first. */
    public void loadPage(Activity activity, String url) {
        loadUrl(Uri.parse(url).getScheme() == null && client != null ? client.resolveUrl(url) : url);
    }

    /** Shows the view over the activity's content (every mode alike); with nothing loaded, the client's start page. */
    public void openMode(Activity activity, int mode) {
        if (getParent() == null) {
            activity.addContentView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        setVisibility(View.VISIBLE);
        if (getUrl() == null) loadPage(activity, "");
    }

    /** Takes the view out of the content that openMode added it to, then destroys it. */
    @Override
    public void destroy() {
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
        super.destroy();
    }

    /** The page to load after a failed one. */
    public void setErrorRedirectURL(String url) {
        post(() -> loadUrl(url));
    }
}
