package com.oblania.app;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import java.util.ArrayList;

// SHELL: to be written for real (issue 6)
public class InstalledApps {
    public static class Match {
        public ActivityInfo activityInfo;
    }

    public interface Callback {
        void onFound(ArrayList<Match> newer, ArrayList<Match> older);
    }

    public static boolean find(Activity activity, Callback callback) { return false; }
}
