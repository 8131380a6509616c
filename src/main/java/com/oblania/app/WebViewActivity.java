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
 * The app's own pages: the bundled page for the intent's "type" (stacks_webroot_base/page<type>.html on the
 * local host), or the "body" extra when given (a URL, or else HTML text). Its PowerWebView's requests go
 * through clientFactory, which MainActivity sets, and the factory creates its bridge.
 */
public class WebViewActivity extends Activity implements WebBridge.Host {
    public static WebClients.Factory clientFactory;

    PowerWebView webView;

    /** The bundled page for a type, on the local host. */
    static String pageUrl(Activity a, int type) {
        return LocalHttpHost.getBaseUrl() + a.getString(R.string.bumper_webroot_base) + "/page" + type + ".html";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new PowerWebView(this);
        webView.setClient(WebClients.client(clientFactory));
        webView.setBridge(WebClients.bridge(clientFactory, webView, this, this));
        setContentView(webView);
        show(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        show(intent);
    }

    private void show(Intent intent) {
        String body = intent.getStringExtra("body");
        if (body == null || body.trim().isEmpty()) {
            webView.loadPage(this, pageUrl(this, intent.getIntExtra("type", 6)));
        } else if (body.trim().matches("(?is)(https?|file|data):.*")) {
            webView.loadPage(this, body.trim());
        } else {
            webView.loadDataWithBaseURL(LocalHttpHost.getBaseUrl(), body, "text/html", "UTF-8", null);
        }
    }

    @Override
    public void onLoad(String url) {
        try { // a page's relative link is one of the local host's
            url = java.net.URI.create(LocalHttpHost.getBaseUrl()).resolve(url).toString();
        } catch (RuntimeException ignored) {
        }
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
        Bumper.installPackage(this, msg, code -> {
            if (callback != null) callback.onResult(code);
        });
    }

    @Override
    public void close() {
        finish();
    }

    @Override
    public void onOpen(int width) {
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) webView.goBack();
        else finish();
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
