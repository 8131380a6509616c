package com.xway.app;

// SHELL: to be written for real (issue 5)
public class FileDownloader {
    public interface Callback {
        void onLoading();

        void onLoadingDownloaders();

        void onDownloadStart(int count, long sizeAll);

        void onChunkProgress(int chunkId, long total, long loaded, long speed);

        boolean onFileDownloaded(DownloadTask.Entry entry, String path);

        void onFileStatus(int fileIndex, DownloadTask.Entry entry, DownloadReader.State reader, int status);

        void onFileProgress(DownloadTask.Entry entry, int a, int b, int c, int d);

        void onFileState(DownloadTask.Entry entry, int a, int b);

        void onDownloadFinished();
    }
}
