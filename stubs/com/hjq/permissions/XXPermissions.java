/*
 * Stand-in for XXPermissions (com.hjq.permissions), which no registry here serves: the calls this app
 * makes, over Android's own permission check and request. Its notification permission is granted while
 * the app's notifications are enabled, and asked for as POST_NOTIFICATIONS on Android 13 and later.
 */
package com.hjq.permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class XXPermissions {
    private static final String NOTIFICATION_SERVICE = "android.permission.NOTIFICATION_SERVICE";
    private static int requests;
    private final ComponentActivity activity;
    private final List<String> permissions = new ArrayList<>();

    private XXPermissions(ComponentActivity activity) {
        this.activity = activity;
    }

    public static XXPermissions with(ComponentActivity activity) {
        return new XXPermissions(activity);
    }

    public static boolean isGranted(Context context, String permission) {
        if (NOTIFICATION_SERVICE.equals(permission)) {
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        }
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** The name Android asks for in place of the given one. */
    private static String asked(String permission) {
        return NOTIFICATION_SERVICE.equals(permission) && Build.VERSION.SDK_INT >= 33
                ? "android.permission.POST_NOTIFICATIONS" : permission;
    }

    public XXPermissions permission(String permission) {
        permissions.add(permission);
        return this;
    }

    public void request(OnPermissionCallback callback) {
        ActivityResultLauncher<?>[] launcher = new ActivityResultLauncher<?>[1];
        launcher[0] = activity.getActivityResultRegistry().register("xxpermissions" + requests++,
                new ActivityResultContracts.RequestMultiplePermissions(), (Map<String, Boolean> result) -> {
                    launcher[0].unregister();
                    List<String> granted = new ArrayList<>(), denied = new ArrayList<>();
                    for (String p : permissions) {
                        (Boolean.TRUE.equals(result.get(asked(p))) ? granted : denied).add(p);
                    }
                    // When any permission is denied, this stub calls only onDenied, and always
                    // with never false; XXPermissions also reports the granted ones through
                    // onGranted with all false, and sets never when a denial is permanent.
                    if (denied.isEmpty()) {
                        callback.onGranted(granted, true);
                    } else {
                        callback.onDenied(denied, false);
                    }
                });
        String[] names = new String[permissions.size()];
        for (int i = 0; i < names.length; i++) names[i] = asked(permissions.get(i));
        ((ActivityResultLauncher<String[]>) launcher[0]).launch(names);
    }
}
