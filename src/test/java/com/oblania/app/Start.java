/*
 * Builds MainActivity through its full lifecycle, then calls show after the start and after each
 * step. show drains the main looper, walks the view tree with print, and reports any showing
 * dialog and the next started intent.
 */
package com.oblania.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as Android's launcher does, with Robolectric as the host, and prints what the screen shows.
 * -Dsteps=edit:ABCDE,submit types into a view and clicks one (by id name), printing the screen after each step.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        System.out.println("== local web host: " + LocalHttpHost.getBaseUrl() + " ==");
        show(a, "start");
        // An unset property splits into one empty string, which is skipped, so only the start
        // screen is printed.
        for (String step : System.getProperty("steps", "").split(",")) {
            if (step.isEmpty()) continue;
            // The limit of 2 keeps later colons in the text, so edit:a:b sets a:b.
            String[] v = step.split(":", 2);
            // An id name that does not exist gives identifier 0, so view is null and the step
            // fails with an exception.
            View view = a.findViewById(a.getResources().getIdentifier(v[0], "id", a.getPackageName()));
            if (v.length > 1) {
                ((TextView) view).setText(v[1]);
            } else {
                view.performClick();
            }
            show(a, step);
        }
    }

    private static void show(MainActivity a, String step) throws Exception {
        // The pause gives work on other threads time to post to the main looper before idle runs
        // it.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== screen after " + step + " ==");
        print(a.getWindow().getDecorView());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d != null && d.isShowing()) {
            System.out.println("== dialog: " + shadowOf(d).getTitle() + " ==\n" + shadowOf(d).getMessage());
        }
        // Taking the next started intent removes it, so each one is printed once.
        Intent next = shadowOf(a).getNextStartedActivity();
        if (next != null) {
            System.out.println("== started: " + next.getComponent() + " " + next.getExtras() + " ==");
        }
    }

    private static void print(View v) {
        // An invisible view is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // Empty text prints the hint in brackets instead, for example [null] when there is no
            // hint.
            System.out.println(t.getText().length() > 0 ? t.getText() : "[" + t.getHint() + "]");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
