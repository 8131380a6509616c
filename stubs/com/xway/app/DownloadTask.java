package com.xway.app;

// SHELL: to be written for real (issue 5)
public class DownloadTask {
    public static class Entry {
        public int packType;
        public int targetType;
        public String fileName;
    }
}
