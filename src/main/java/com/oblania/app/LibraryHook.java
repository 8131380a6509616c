package com.oblania.app;

import android.app.Activity;

/** Called once the game's native libraries are loaded (MainActivity.hook). */
public interface LibraryHook {
    /**
     * Receives the activity that loaded the libraries.
     */
    void onLoaded(Activity activity);
}
