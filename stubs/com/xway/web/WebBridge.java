package com.xway.web;

import android.app.Activity;

// SHELL: to be written for real (issue 4)
public class WebBridge {
    public interface Callback {
        void onResult(int code);
    }

    public interface Host {
        void onLoad(String url);

        void onUrlChanged(String url);

        void onOrientation(int mode);

        void onInstall(String msg, Callback callback);

        void close();

        void onOpen(int width);
    }

    public WebBridge(PowerWebView view, Activity activity, Host host) {}
}
