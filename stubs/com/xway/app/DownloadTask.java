/*
 * Stand-in for the maker's SDK file list (com.xway.app.DownloadTask), written only from how this app uses it:
 * the game's files the server sent after activation, kept in files/load.dat one entry a line as
 * packType|targetType|fileName|url|size (the stand-in never writes it: runs behind the licence do).
 */
package com.xway.app;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DownloadTask {
    public static class Entry {
        public int packType;
        public int targetType;
        public String fileName;
        public String url;
        public long size;
    }

    public final List<Entry> entries = new ArrayList<>();

    /** The task in files/load.dat; null when there is none. */
    static DownloadTask load(Context c) {
        File f = new File(c.getFilesDir(), "load.dat");
        if (!f.exists()) return null;
        DownloadTask task = new DownloadTask();
        try (BufferedReader in = new BufferedReader(new FileReader(f))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] v = Bumper.split(line, '|');
                Entry e = new Entry();
                e.packType = Integer.parseInt(v[0]);
                e.targetType = Integer.parseInt(v[1]);
                e.fileName = v[2];
                e.url = v[3];
                e.size = Long.parseLong(v[4]);
                task.entries.add(e);
            }
        } catch (IOException ex) {
            return null;
        }
        return task;
    }

    /** Bytes of all the task's files. */
    public long getSize() {
        long size = 0;
        for (Entry e : entries) size += e.size;
        return size;
    }
}
