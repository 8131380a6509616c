/*
 * Stand-in for the maker's SDK default bridge (com.xway.web.DefaultBridge): the page-facing calls of WebBridge.
 */
package com.xway.web;

import android.app.Activity;

public class DefaultBridge extends WebBridge {
    public DefaultBridge(PowerWebView view, Activity activity, Host host) {
        super(view, activity, host);
    }
}
