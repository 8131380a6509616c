package com.xway.app;

// SHELL: to be written for real (issue 5)
public class DownloadReader {
    public static class State {}
}
