/*
 * Stand-in for the maker's SDK entry point (com.xway.app.Bumper), written only from how this app calls it.
 * Local work is real: hashing, preferences, device id, results, paths, loading libraries, installing an APK.
 * The SDK's licence server cannot be had: every server call refuses (see README), nothing lets a code pass,
 * and the server's callbacks into Listener are never made here.
 */
package com.xway.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;

public class Bumper {
    /** What the server answers when it refuses. */
    private static final int REFUSED = -4;
    private static final int INSTALL_REQUEST = 3001;

    public static Activity currentActivity;
    public static int upgradeCount;
    public static int startMode;
    public static int flags;

    private static Context context;
    private static String pendingInstall;
    private static Callback pendingCallback;

    /** The SDK's callbacks into the app; the server makes them after an activation. */
    public interface Listener {
        String onConfig(String[] content);

        String onInstallApk(String[] content);

        String onLoadLibrary(String[] content);

        void openPage(String content);

        String getBaseUrl();

        void onAppsFound(ArrayList<String[]> content);
    }

    /** The answer of an asynchronous call. */
    public interface Callback {
        void onResult(int code);
    }

    public static void init(Activity activity) {
        currentActivity = activity;
        context = activity.getApplicationContext();
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("bumper", Context.MODE_PRIVATE);
    }

    /** No stored token: 0, the code entry stays. A stored token: the server refuses it, -10. */
    public static void launch(Activity activity, Listener listener, Callback callback) {
        currentActivity = activity;
        callback.onResult(getToken(activity).length() > 0 ? -10 : 0);
    }

    /** ":" clears the stored activation; the licence server refuses any other code. */
    public static int SetActiveCode(String code) {
        if (":".equals(code)) {
            prefs(context).edit().remove("code").apply();
            return 0;
        }
        return REFUSED;
    }

    public static void clearActivation() {
        prefs(context).edit().remove("code").remove("token").apply();
    }

    public static int SetUpgradeCode(String code) {
        return REFUSED;
    }

    public static String TryRequest() {
        return "error:" + REFUSED;
    }

    public static int Start() {
        return REFUSED;
    }

    public static int fly(String hash, byte[] key) {
        return REFUSED;
    }

    public static int RetryAtNetworkError() {
        return REFUSED;
    }

    /** No server to ask: no content. */
    public static String RemoteCall(int id, String arg) {
        return "";
    }

    /** No server to fetch an update from: the network cannot be reached. */
    public static int UpdateAPP() {
        return -25;
    }

    public static void refreshCertificate(Activity activity, String type, Callback callback) {
        callback.onResult(-1);
    }

    /** startMode|flags|upgradeCount */
    public static void applyConfig(String value) {
        String[] v = split(value, '|');
        startMode = Integer.parseInt(v[0]);
        flags = v.length > 1 ? Integer.parseInt(v[1]) : 0;
        upgradeCount = v.length > 2 ? Integer.parseInt(v[2]) : 0;
    }

    public static String makeResult(int code, String message) {
        return code + "|" + message;
    }

    public static String[] split(String s, char separator) {
        ArrayList<String> parts = new ArrayList<>();
        int start = 0;
        for (int i = s.indexOf(separator); i >= 0; i = s.indexOf(separator, start)) {
            parts.add(s.substring(start, i));
            start = i + 1;
        }
        parts.add(s.substring(start));
        return parts.toArray(new String[0]);
    }

    public static void saveToken(Context c, String token) {
        prefs(c).edit().putString("token", token).apply();
    }

    public static String getToken(Context c) {
        return prefs(c).getString("token", "");
    }

    public static String getDeviceId(Context c) {
        return Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getABIName() {
        return Build.SUPPORTED_ABIS[0];
    }

    public static String getDownloadDir(Context c) {
        File dir = new File(c.getFilesDir(), "download");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** The game's data file, a zip. */
    public static String getDataFilePath(Context c) {
        return new File(c.getFilesDir(), "data.bin").getAbsolutePath();
    }

    public static void resetData(Context c) {
        new File(getDataFilePath(c)).delete();
        File[] files = new File(getDownloadDir(c)).listFiles();
        if (files != null) {
            for (File f : files) f.delete();
        }
    }

    /** The first 32 hex digits of the file's SHA-256; null when it cannot be read. */
    public static String getStrongHash(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) sb.append(String.format("%02x", b));
            return sb.substring(0, 32);
        } catch (Exception ex) {
            return null;
        }
    }

    public static void LoadLibrary(String path) {
        if (new File(path).exists()) System.load(path);
    }

    public static void onLibraryLoaded(Activity activity) {
        currentActivity = activity;
    }

    /** Installs the APK; asks first for unknown sources (request 3001) where they are not allowed. */
    public static void installPackage(Activity activity, String path, Callback callback) {
        activity.runOnUiThread(() -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && !activity.getPackageManager().canRequestPackageInstalls()) {
                pendingInstall = path;
                pendingCallback = callback;
                activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())), INSTALL_REQUEST);
                return;
            }
            callback.onResult(startInstall(activity, path));
        });
    }

    public static void onPermissionResult(Activity activity, int resultCode) {
        String path = pendingInstall;
        Callback callback = pendingCallback;
        pendingInstall = null;
        pendingCallback = null;
        if (callback == null) return;
        boolean allowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || activity.getPackageManager().canRequestPackageInstalls();
        callback.onResult(allowed ? startInstall(activity, path) : -1);
    }

    private static int startInstall(Activity activity, String path) {
        File file = new File(path);
        if (!file.exists()) return -1;
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".FileProvider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        return 0;
    }
}
