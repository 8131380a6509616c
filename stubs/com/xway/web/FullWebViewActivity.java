package com.xway.web;

import android.app.Activity;

// SHELL: to be written for real (issue 4)
public class FullWebViewActivity extends Activity {
    public static WebClients.Factory clientFactory;
}
