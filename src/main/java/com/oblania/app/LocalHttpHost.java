package com.oblania.app;

import android.content.Context;

import com.xway.app.RequestHandler;

import java.io.IOException;

// SHELL: to be written for real (issue 4)
public class LocalHttpHost {
    public static void init(Context context) {}

    public static void installArchive(Context context, String name) throws IOException {}

    public static void start() throws IOException {}

    public static void setWebRoot(String root) {}

    public static String getBaseUrl() { return "http://127.0.0.1:0/"; }

    public static RequestHandler getHandler() { return null; }

    public static boolean isCached(String uri) { return false; }

    public static int loadUri(String uri, boolean reload) { return 0; }
}
