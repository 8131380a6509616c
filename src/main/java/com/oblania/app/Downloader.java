package com.oblania.app;

import android.app.Activity;

import com.xway.app.FileDownloader;

// SHELL: to be written for real (issue 5)
public class Downloader {
    public static DownloadService service;

    public int checkDevice(Activity activity, FileDownloader.Callback callback) { return -16; }

    public int startInBackground(Activity activity, FileDownloader.Callback callback) { return -16; }

    public long getRequiredSpace() { return 0; }

    public static void reset() {}
}
