package com.oblania.app;

import android.app.Activity;

// SHELL: to be written for real (issue 6)
public class MigrateActivity extends Activity {
}
