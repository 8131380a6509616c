/*
 * Shows the app's own pages in a PowerWebView and serves as its WebBridge.Host. Requests from the
 * page come back here to load another URL, set the orientation, install a package or close the
 * activity. clientFactory is static and onCreate reads it, so it has to hold the wanted factory
 * before this activity is launched.
 */
package com.oblania.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.xway.app.Bumper;
import com.xway.web.PowerWebView;
import com.xway.web.WebBridge;
import com.xway.web.WebClients;

/**
 * The app's own pages: the bundled page for the intent's "type" (page<type>.html on the local host), or the
 * "body" extra when given (a URL, or else HTML), in a PowerWebView made with clientFactory.
 */
public class WebViewActivity extends Activity implements WebBridge.Host {
    public static WebClients.Factory clientFactory;

    private PowerWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = WebClients.create(clientFactory, this, this);
        setContentView(webView);
        Intent intent = getIntent();
        String body = intent.getStringExtra("body");
        // Without a body, the "type" extra picks the page, defaulting to 6: page6.html under the
        // bumper_webroot_base folder on the local host.
        if (body == null) {
            webView.loadPage(this, LocalHttpHost.getBaseUrl() + getString(R.string.bumper_webroot_base)
                    + "/page" + intent.getIntExtra("type", 6) + ".html");
        } else if (body.matches("(?s)https?://.*")) {
            webView.loadPage(this, body);
        } else {
            // With the local host as base URL, relative links in the HTML resolve to the bundled
            // files.
            webView.loadDataWithBaseURL(LocalHttpHost.getBaseUrl(), body, "text/html", "UTF-8", null);
        }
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
        // Any other mode leaves the current orientation as it is.
        if (mode == 1) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        else if (mode == 2) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    @Override
    public void onInstall(String msg, WebBridge.Callback callback) {
        Bumper.installPackage(this, msg, callback::onResult);
    }

    @Override
    public void close() {
        finish();
    }

    @Override
    public void onOpen(int width) {
    }
}
