/*
 * Stand-in for the maker's SDK JavaScript bridge (com.xway.web.WebBridge), written only from how this app
 * calls it. PowerWebView.setBridge adds it to the page under the one name JS_NAME; its @JavascriptInterface
 * methods (and those of a subclass, such as the app's JsBridge) are what the page can call. The page-facing
 * calls here reach the Host on the activity's UI thread (a page calls them on the WebView's own thread).
 */
package com.xway.web;

import android.app.Activity;
import android.webkit.JavascriptInterface;

public class WebBridge {
    /** The one name the pages call the bridge by: window.XwayBridge. */
    public static final String JS_NAME = "XwayBridge";

    public interface Callback {
        void onResult(int code);
    }

    /** What the page's calls reach: the activity that shows the web view. */
    public interface Host {
        void onLoad(String url);

        void onUrlChanged(String url);

        void onOrientation(int mode);

        void onInstall(String msg, Callback callback);

        void close();

        void onOpen(int width);
    }

    protected final PowerWebView view;
    protected final Activity activity;
    protected final Host host;

    public WebBridge(PowerWebView view, Activity activity, Host host) {
        this.view = view;
        this.activity = activity;
        this.host = host;
    }

    public Host getHost() {
        return host;
    }

    private void onUi(Runnable r) {
        if (host == null) return;
        if (activity != null) activity.runOnUiThread(r);
        else if (view != null) view.post(r);
    }

    /** Loads a page (relative to the client's base when it has no scheme). */
    @JavascriptInterface
    public void load(String url) {
        onUi(() -> host.onLoad(url));
    }

    /** The page asks to be closed. */
    @JavascriptInterface
    public void close() {
        onUi(host::close);
    }

    /** The page asks to be shown in the given open mode. */
    @JavascriptInterface
    public void open(int mode) {
        onUi(() -> host.onOpen(mode));
    }

    /** 1: portrait, 2: landscape. */
    @JavascriptInterface
    public void setOrientation(int mode) {
        onUi(() -> host.onOrientation(mode));
    }

    /**
     * Installs the package at path; the result code is passed to the page's global function named
     * callback (letters, digits, '_', '$' and '.' only), when one is named.
     */
    @JavascriptInterface
    public void install(String path, String callback) {
        onUi(() -> host.onInstall(path, code -> {
            if (view == null || callback == null || !callback.matches("[A-Za-z_$][A-Za-z0-9_$.]*")) return;
            view.post(() -> view.evaluateJavascript(callback + "(" + code + ")", null));
        }));
    }

    /** Called by PowerWebView when the page's URL changes. */
    void urlChanged(String url) {
        onUi(() -> host.onUrlChanged(url));
    }
}
