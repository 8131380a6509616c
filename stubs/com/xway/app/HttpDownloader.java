/*
 * Stand-in for the maker's SDK HTTP downloader (com.xway.app.HttpDownloader), written only from how this app
 * calls it: one real HTTP GET into a file on its own thread, reporting to its listener.
 */
package com.xway.app;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpDownloader {
    public interface Listener {
        void onError(int index, int code, String message);

        /** A non-zero answer stops the download. */
        int onProgress(int index, long total, long current, long speed);

        void onComplete(int index);
    }

    /**
     * Downloads url into path; false when it cannot start. Errors: the HTTP status, -1 for I/O, -2 when stopped.
     * flag is the SDK's option this app leaves off (false); the stand-in has no use for it.
     */
    public static boolean download(String url, String path, int index, boolean flag, Listener listener) {
        HttpURLConnection c;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
        } catch (Exception ex) {
            return false;
        }
        new Thread(() -> run(c, path, index, listener)).start();
        return true;
    }

    private static void run(HttpURLConnection c, String path, int index, Listener listener) {
        try {
            int code = c.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                listener.onError(index, code, c.getResponseMessage());
                return;
            }
            long total = c.getContentLengthLong(), current = 0, start = System.currentTimeMillis();
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(path)) {
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    current += n;
                    long ms = Math.max(1, System.currentTimeMillis() - start);
                    if (listener.onProgress(index, total, current, current * 1000 / ms) != 0) {
                        listener.onError(index, -2, "stopped");
                        return;
                    }
                }
            }
            listener.onComplete(index);
        } catch (IOException ex) {
            listener.onError(index, -1, String.valueOf(ex.getMessage()));
        } finally {
            c.disconnect();
        }
    }
}
