/*
 * Stand-in for the maker's SDK full-screen web view (com.xway.web.FullWebViewActivity): shows the intent's
 * "body" URL in a PowerWebView whose requests go through clientFactory and whose bridge it creates. When the
 * page closes it (the bridge's close()) it finishes with RESULT_OK and the last URL as "url"; the back key
 * goes back in the page's history first, then finishes with RESULT_CANCELED.
 */
package com.xway.web;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

public class FullWebViewActivity extends Activity implements WebBridge.Host {
    public static WebClients.Factory clientFactory;

    private PowerWebView webView;
    private String currentUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new PowerWebView(this);
        webView.setClient(WebClients.client(clientFactory));
        webView.setBridge(WebClients.bridge(clientFactory, webView, this, this));
        setContentView(webView);
        currentUrl = getIntent().getStringExtra("body");
        webView.loadPage(this, currentUrl);
    }

    public PowerWebView getWebView() {
        return webView;
    }

    @Override
    public void onLoad(String url) {
        webView.loadPage(this, url);
    }

    @Override
    public void onUrlChanged(String url) {
        currentUrl = url;
    }

    @Override
    public void onOrientation(int mode) {
        if (mode == 1) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        else if (mode == 2) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    @Override
    public void onInstall(String msg, WebBridge.Callback callback) {
        if (callback != null) callback.onResult(-1); // the full web view installs nothing itself
    }

    @Override
    public void close() {
        setResult(RESULT_OK, new Intent().putExtra("url", currentUrl));
        finish();
    }

    @Override
    public void onOpen(int width) {
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
