package com.xway.app;

// SHELL: to be written for real (issue 5)
public class HttpDownloader {
    public interface Listener {
        void onError(int index, int code, String message);

        int onProgress(int index, long total, long current, long speed);

        void onComplete(int index);
    }

    public static boolean download(String url, String path, int index, boolean flag, Listener listener) { return false; }
}
