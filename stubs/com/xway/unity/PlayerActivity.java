/*
 * Stand-in for the game engine's player (com.xway.unity.PlayerActivity): the engine is not rebuilt here;
 * this activity only shows that it was started, and with which "unity" extra.
 */
package com.xway.unity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class PlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Game player started (unity: " + getIntent().getStringExtra("unity") + ")");
        setContentView(text);
    }
}
