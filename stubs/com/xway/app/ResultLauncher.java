/*
 * Stand-in for the maker's SDK result launcher (com.xway.app.ResultLauncher) over androidx's activity
 * result API: each launch hands its result to its own callback.
 */
package com.xway.app;

import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayDeque;

public class ResultLauncher<I, O> {
    public interface Callback<O> {
        void onResult(O result);
    }

    private final ArrayDeque<Callback<O>> pending = new ArrayDeque<>();
    private ActivityResultLauncher<I> launcher;

    /** Call it while the activity is being created (a field initialiser will do). */
    public static ResultLauncher<Intent, ActivityResult> register(ComponentActivity activity) {
        ResultLauncher<Intent, ActivityResult> r = new ResultLauncher<>();
        r.launcher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            Callback<ActivityResult> callback = r.pending.poll();
            if (callback != null) callback.onResult(result);
        });
        return r;
    }

    public void launch(I input, Callback<O> callback) {
        pending.add(callback);
        try {
            launcher.launch(input);
        } catch (RuntimeException ex) {
            pending.removeLast();
            throw ex;
        }
    }
}
