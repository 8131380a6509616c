/*
 * Stand-in for the maker's SDK JavaScript bridge (com.xway.web.WebBridge), written only from how this app
 * calls it. The page calls its @JavascriptInterface methods (and a subclass's, such as the app's JsBridge)
 * as window.XwayBridge; these reach the Host on the activity's UI thread.
 */
package com.xway.web;

import android.app.Activity;
import android.webkit.JavascriptInterface;

public class WebBridge {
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

    @JavascriptInterface
    public void load(String url) {
        activity.runOnUiThread(() -> host.onLoad(url));
    }

    @JavascriptInterface
    public void close() {
        activity.runOnUiThread(host::close);
    }

    @JavascriptInterface
    public void open(int width) {
        activity.runOnUiThread(() -> host.onOpen(width));
    }

    /** 1: portrait, 2: landscape. */
    @JavascriptInterface
    public void setOrientation(int mode) {
        activity.runOnUiThread(() -> host.onOrientation(mode));
    }

    /** Installs the package at path and calls the page's function named callback with the result code. */
    @JavascriptInterface
    public void install(String path, String callback) {
        activity.runOnUiThread(() -> host.onInstall(path,
                code -> view.post(() -> view.evaluateJavascript(callback + "(" + code + ")", null))));
    }
}
