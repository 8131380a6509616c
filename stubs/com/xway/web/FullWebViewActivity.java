/*
 * Stand-in for the maker's SDK full-screen web view (com.xway.web.FullWebViewActivity): shows the intent's
 * "body" URL in a PowerWebView whose requests go through clientFactory and whose bridge the factory creates;
 * when the page closes it, it finishes with RESULT_OK.
 */
package com.xway.web;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.xway.app.Bumper;

public class FullWebViewActivity extends Activity implements WebBridge.Host {
    public static WebClients.Factory clientFactory;

    private PowerWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = WebClients.create(clientFactory, this, this);
        setContentView(webView);
        webView.loadPage(this, getIntent().getStringExtra("body"));
    }

    @Override
    public void onLoad(String url) {
        webView.loadPage(this, url);
    }

    @Override
    public void onUrlChanged(String url) {
    }

    @Override
    public void onOrientation(int mode) {
        if (mode == 1) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        else if (mode == 2) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    @Override
    public void onInstall(String msg, WebBridge.Callback callback) {
        Bumper.installPackage(this, msg, callback::onResult);
    }

    @Override
    public void close() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onOpen(int width) {
    }
}
