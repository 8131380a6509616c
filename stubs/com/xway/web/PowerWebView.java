/*
 * Stand-in for the maker's SDK web view (com.xway.web.PowerWebView), written only from how this app calls it:
 * a WebView with JavaScript on, whose requests, failed pages and chrome events go to its Client, and whose
 * bridge is added to the page under WebBridge.JS_NAME.
 */
package com.xway.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

public class PowerWebView extends WebView {
    public interface Client {
        /** The full URL for a URL without a scheme, such as "/" or "page.html". */
        String resolveUrl(String url);

        WebResourceResponse shouldIntercept(WebView v, WebResourceRequest r);

        /** A main-frame page failed; true when the client handled it. */
        boolean onReceivedError(WebView v, WebResourceRequest r, WebResourceError e);

        boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params);

        void onHideCustomView();

        void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

        void onProgressChanged(WebView v, int progress);
    }

    private WebBridge bridge;
    private Client client;
    private volatile String errorRedirectUrl;
    private boolean loaded;
    private int openMode = -1;

    public PowerWebView(Context context) {
        super(context);
        WebSettings s = getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                Client c = client;
                return c != null ? c.shouldIntercept(v, r) : null;
            }

            @Override
            public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                Client c = client;
                if ((r == null || r.isForMainFrame()) && c != null && c.onReceivedError(v, r, e)) return;
                super.onReceivedError(v, r, e);
            }

            @Override
            public void onPageStarted(WebView v, String url, Bitmap favicon) {
                if (bridge != null) bridge.urlChanged(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                String scheme = r.getUrl().getScheme();
                if (scheme == null || scheme.matches("(?i)https?|about|data|javascript")) return false;
                try { // another app's link, such as the sign-in app's or the store's
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, r.getUrl()));
                } catch (RuntimeException ignored) {
                }
                return true;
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

    /** Adds the bridge to the page under WebBridge.JS_NAME, in place of the one before. */
    public void setBridge(WebBridge bridge) {
        if (this.bridge != null) removeJavascriptInterface(WebBridge.JS_NAME);
        this.bridge = bridge;
        if (bridge != null) addJavascriptInterface(bridge, WebBridge.JS_NAME);
    }

    public WebBridge getBridge() {
        return bridge;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public Client getClient() {
        return client;
    }

    /** Loads the URL; one without a scheme is resolved by the client first. */
    public void loadPage(Activity activity, String url) {
        if (url == null || url.isEmpty()) return;
        if (!url.matches("(?s)[A-Za-z][A-Za-z0-9+.-]*:.*") && client != null) url = client.resolveUrl(url);
        loadUrl(url.replaceFirst("^([A-Za-z][A-Za-z0-9+.-]*://[^/?#]*)//+", "$1/"));
    }

    /**
     * Shows the view: one in no layout yet goes over the whole of the activity's content, one in a layout is
     * made visible there. The mode is kept (getOpenMode); the stand-in draws every mode the same way.
     * When nothing is loaded yet, it loads the client's "/" page.
     */
    public void openMode(Activity activity, int mode) {
        openMode = mode;
        if (getParent() == null && activity != null) {
            activity.addContentView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        setVisibility(View.VISIBLE);
        bringToFront();
        if (!loaded) loadPage(activity, "/");
    }

    public int getOpenMode() {
        return openMode;
    }

    /** After a failed page (cleared by the caller): the page to go to instead, loaded next on the UI thread. */
    public void setErrorRedirectURL(String url) {
        errorRedirectUrl = url;
        post(() -> {
            String u = errorRedirectUrl;
            errorRedirectUrl = null;
            if (u != null) loadUrl(u);
        });
    }

    @Override
    public void loadUrl(String url) {
        loaded = true;
        super.loadUrl(url);
    }

    @Override
    public void loadUrl(String url, Map<String, String> headers) {
        loaded = true;
        super.loadUrl(url, headers);
    }

    @Override
    public void loadData(String data, String mimeType, String encoding) {
        loaded = true;
        super.loadData(data, mimeType, encoding);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        loaded = true;
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }
}
