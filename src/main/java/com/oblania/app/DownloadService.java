package com.oblania.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SHELL: to be written for real (issue 5)
public class DownloadService extends Service {
    public void updateProgress(int max, int progress) {}

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
