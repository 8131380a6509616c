/*
 * Finds other installations of this game by querying the activities that answer ACTION_MIGRATE,
 * then sorts them by versionCode against this app's own. Newer and older matches go to the
 * callback in two lists. The callback still runs when a package lookup throws
 * NameNotFoundException. The return value says whether either list has anything in it.
 */
package com.oblania.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;

public class InstalledApps {
    // answered by every installation of this game (MigrateActivity, see the manifest); this one has
    // the same versionCode as itself, so it lands in neither list
    public static final String ACTION_MIGRATE = "com.oblania.app.MIGRATE";

    public static class Match {
        public ActivityInfo activityInfo;
    }

    public interface Callback {
        void onFound(ArrayList<Match> newer, ArrayList<Match> older);
    }

    public static boolean find(Activity activity, Callback callback) {
        ArrayList<Match> newer = new ArrayList<>();
        ArrayList<Match> older = new ArrayList<>();
        PackageManager pm = activity.getPackageManager();
        try {
            int self = pm.getPackageInfo(activity.getPackageName(), 0).versionCode;
            // If any package lookup throws NameNotFoundException, this loop stops; the matches
            // collected before that are still passed to the callback.
            for (ResolveInfo info : pm.queryIntentActivities(new Intent(ACTION_MIGRATE), 0)) {
                int version = pm.getPackageInfo(info.activityInfo.packageName, 0).versionCode;
                Match match = new Match();
                match.activityInfo = info.activityInfo;
                if (version > self) {
                    newer.add(match);
                } else if (version < self) {
                    older.add(match);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        callback.onFound(newer, older);
        // For example, one newer and no older installation gives 1 + 0 > 0, which returns true.
        return newer.size() + older.size() > 0;
    }
}
