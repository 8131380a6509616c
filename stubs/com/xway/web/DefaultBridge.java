package com.xway.web;

import android.app.Activity;

// SHELL: to be written for real (issue 4)
public class DefaultBridge extends WebBridge {
    public DefaultBridge(PowerWebView view, Activity activity, Host host) { super(view, activity, host); }
}
