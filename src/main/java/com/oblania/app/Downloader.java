/*
 * Runs one download through FileDownloader and maps its outcome to the app's result codes.
 * checkDevice and startInBackground both go through download(); the only difference is whether
 * free space under the files dir is first checked against the task's size. The running
 * FileDownloader sits in a static field so reset() can cancel it from anywhere. After the blocking
 * download returns, download() checks that field to tell a run stopped by reset() from one that
 * finished.
 */
package com.oblania.app;

import android.app.Activity;
import android.os.StatFs;

import com.xway.app.DownloadTask;
import com.xway.app.FileDownloader;

public class Downloader {
    public static DownloadService service;
    private static FileDownloader running;
    private long requiredSpace = 0;

    public int checkDevice(Activity activity, FileDownloader.Callback callback) {
        return download(activity, callback, true);
    }

    public int startInBackground(Activity activity, FileDownloader.Callback callback) {
        return download(activity, callback, false);
    }

    public long getRequiredSpace() {
        return requiredSpace;
    }

    public static void reset() {
        // The field is cleared before cancel(), so the download() blocked on this downloader finds
        // running changed and returns 0 rather than its own result.
        FileDownloader fileDownloader = running;
        running = null;
        if (fileDownloader != null) {
            fileDownloader.cancel();
        }
    }

    // 6: all files placed, 7: short of space, -16/-17/-18: download errors, 0: reset() stopped it
    private int download(Activity activity, FileDownloader.Callback callback, boolean checkSpace) {
        FileDownloader fileDownloader = new FileDownloader(activity, callback);
        DownloadTask task = fileDownloader.loadTask();
        if (task == null) {
            return -16;
        }
        // Stored even when the space check below fails, so getRequiredSpace() can report how much
        // the device was short of.
        requiredSpace = task.getSize();
        if (checkSpace && new StatFs(activity.getFilesDir().getPath()).getAvailableBytes() < requiredSpace) {
            return 7;
        }
        running = fileDownloader;
        int result = fileDownloader.download(task);
        if (running != fileDownloader) {
            return 0;
        }
        running = null;
        // A 0 from FileDownloader becomes 6, so it cannot be confused with the reset code; any
        // other result passes through unchanged.
        return result == 0 ? 6 : result;
    }
}
