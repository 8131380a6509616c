/*
 * Stand-in for the maker's SDK reader of one file (com.xway.app.DownloadReader), written only from how this app
 * uses it: downloads one entry of a task through HttpDownloader, waits for its end and keeps its State, which
 * FileDownloader.Callback.onFileStatus hands on.
 */
package com.xway.app;

import java.util.concurrent.CountDownLatch;

public class DownloadReader implements HttpDownloader.Listener {
    /** Where one file's download stands: bytes so far of its total, speed in bytes/s, error (0: none). */
    public static class State {
        public long total;
        public long current;
        public long speed;
        public int error;
    }

    private final FileDownloader owner;
    private final DownloadTask.Entry entry;
    private final State state = new State();
    private final CountDownLatch done = new CountDownLatch(1);

    DownloadReader(FileDownloader owner, DownloadTask.Entry entry) {
        this.owner = owner;
        this.entry = entry;
    }

    State read(int index, String path) {
        if (!HttpDownloader.download(entry.url, path, index, false, this)) {
            state.error = -1;
            return state;
        }
        try {
            done.await();
        } catch (InterruptedException ex) {
            state.error = -2;
        }
        return state;
    }

    @Override
    public int onProgress(int index, long total, long current, long speed) {
        state.total = total;
        state.current = current;
        state.speed = speed;
        owner.callback.onChunkProgress(index, total, current, speed);
        owner.callback.onFileProgress(entry, index, owner.count, (int) (current / 1024), (int) (total / 1024));
        return owner.cancelled ? 1 : 0;
    }

    @Override
    public void onComplete(int index) {
        done.countDown();
    }

    @Override
    public void onError(int index, int code, String message) {
        state.error = code;
        done.countDown();
    }
}
