/*
 * Stand-in for the maker's SDK dialogs (com.xway.app.ErrorDialogs), written only from how this app calls them.
 */
package com.xway.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class ErrorDialogs {
    public static void showCodeError(Activity activity, int icon, int code, DialogInterface.OnClickListener onHelp) {
        String message;
        switch (code) {
            case -4: message = "The activation code was refused."; break;
            case -5: message = "The activation code is not valid."; break;
            case -8: message = "The activation code has expired."; break;
            default: message = "The activation code cannot be used here (" + code + ")."; break;
        }
        show(activity, icon, "Activation code", message, onHelp);
    }

    public static void showResetDialog(Activity activity, int icon, DialogInterface.OnClickListener onHelp) {
        show(activity, icon, "Activation reset", "The activation was refused and has been reset. Enter a code again.", onHelp);
    }

    private static void show(Activity activity, int icon, String title, String message, DialogInterface.OnClickListener onHelp) {
        new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setTitle(title)
                .setIcon(icon)
                .setMessage(message)
                .setNeutralButton("Help", onHelp)
                .setPositiveButton("OK", (d, v) -> {})
                .create().show();
    }
}
