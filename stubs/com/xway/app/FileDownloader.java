/*
 * Stand-in for the maker's SDK file downloader (com.xway.app.FileDownloader), written only from how this app
 * uses it: reads the task the server sent, downloads its files one after another through HttpDownloader into
 * the SDK's download dir, hands each to the app to place and reports through its Callback.
 */
package com.xway.app;

import android.content.Context;

import java.io.File;

public class FileDownloader {
    public interface Callback {
        void onLoading();

        void onLoadingDownloaders();

        void onDownloadStart(int count, long sizeAll);

        void onChunkProgress(int chunkId, long total, long loaded, long speed);

        /** Places a downloaded file; false: the file failed. */
        boolean onFileDownloaded(DownloadTask.Entry entry, String path);

        /** A file's download ended: status 0, or its error (HTTP status, -1 I/O, -2 stopped). */
        void onFileStatus(int fileIndex, DownloadTask.Entry entry, DownloadReader.State reader, int status);

        void onFileProgress(DownloadTask.Entry entry, int fileIndex, int fileCount, int loadedKB, int totalKB);

        /** state: 1 downloading, 2 placed, 3 failed. */
        void onFileState(DownloadTask.Entry entry, int fileIndex, int state);

        void onDownloadFinished();
    }

    final Callback callback;
    private final Context context;
    int count;
    volatile boolean cancelled;

    public FileDownloader(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    /** The task in files/load.dat; null when there is none. */
    public DownloadTask loadTask() {
        callback.onLoading();
        return DownloadTask.load(context);
    }

    /** Downloads and places the task's files: 0, or -16 refused, -17 a file failed, -18 a wrong size. */
    public int download(DownloadTask task) {
        callback.onLoadingDownloaders();
        count = task.entries.size();
        callback.onDownloadStart(count, task.getSize());
        String dir = Bumper.getDownloadDir(context);
        int result = 0;
        for (int i = 0; i < count && result == 0 && !cancelled; i++) {
            DownloadTask.Entry e = task.entries.get(i);
            String path = dir + "/" + i + ".part";
            callback.onFileState(e, i, 1);
            DownloadReader.State s = new DownloadReader(this, e).read(i, path);
            callback.onFileStatus(i, e, s, s.error);
            if (s.error == 401 || s.error == 403) {
                result = -16;
            } else if (s.error != 0) {
                result = -17;
            } else if (new File(path).length() != e.size) {
                result = -18;
            } else if (!callback.onFileDownloaded(e, path)) {
                result = -17;
            }
            callback.onFileState(e, i, result == 0 ? 2 : 3);
        }
        callback.onDownloadFinished();
        return result;
    }

    /** Stops the download: the running file ends as stopped (-2) and no other starts. */
    public void cancel() {
        cancelled = true;
    }
}
