/*
 * Stand-in for the maker's SDK default bridge (com.xway.web.DefaultBridge): WebBridge's page-facing calls,
 * plus going back in the page's history.
 */
package com.xway.web;

import android.app.Activity;
import android.webkit.JavascriptInterface;

public class DefaultBridge extends WebBridge {
    public DefaultBridge(PowerWebView view, Activity activity, Host host) {
        super(view, activity, host);
    }

    /** Goes back in the web view's history; closes it when there is nothing to go back to. */
    @JavascriptInterface
    public void back() {
        if (view == null) return;
        view.post(() -> {
            if (view.canGoBack()) view.goBack();
            else if (host != null) host.close();
        });
    }
}
