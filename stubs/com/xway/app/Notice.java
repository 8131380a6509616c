/*
 * Stand-in for the maker's SDK notice (com.xway.app.Notice): shows a text over Bumper.currentActivity.
 */
package com.xway.app;

import android.app.Activity;
import android.widget.Toast;

public class Notice {
    public static void show(String text) {
        Activity activity = Bumper.currentActivity;
        if (activity != null) {
            activity.runOnUiThread(() -> Toast.makeText(activity, text, Toast.LENGTH_LONG).show());
        }
    }
}
