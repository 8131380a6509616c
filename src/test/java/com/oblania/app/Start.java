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

/** Starts the app as Android's launcher does, with Robolectric as the host, and prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== screen ==");
        print(a.getWindow().getDecorView());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d != null && d.isShowing()) {
            System.out.println("== dialog: " + shadowOf(d).getTitle() + " ==\n" + shadowOf(d).getMessage());
        }
        System.out.println("== local web host: " + LocalHttpHost.getBaseUrl() + " ==");
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            System.out.println(t.getText().length() > 0 ? t.getText() : "[" + t.getHint() + "]");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
