package com.oblania.app;

import android.app.Activity;

import com.xway.web.WebClients;

// SHELL: to be written for real (issue 4)
public class WebViewActivity extends Activity {
    public static WebClients.Factory clientFactory;
}
