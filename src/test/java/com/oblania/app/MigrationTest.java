/*
 * Drives MainActivity and MigrateActivity under Robolectric to check how save data moves between
 * installations and how sign-in apps are tried in turn. app() registers a fake package whose
 * activity answers a given intent filter. start() launches MainActivity afresh and hands it a
 * one-entry config, and action9() triggers its private action 9. The tests then take each intent
 * the activity starts with next(), answer it with answer() or confirm a dialog with clickOk(), and
 * assert on the intent that follows. All of these helpers share the activity held in a.
 */
package com.oblania.app;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.*;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.lang.reflect.*;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.zip.*;

@RunWith(RobolectricTestRunner.class)
public class MigrationTest {
    /**
     * Application context of the test's sandbox; app() installs fake packages through its package
     * manager, and one test writes data.bin into its files directory.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Filter for the migration action, given to fake installations so that MainActivity finds them
     * when it looks for another installation.
     */
    private final IntentFilter migrate = new IntentFilter(InstalledApps.ACTION_MIGRATE);
    /**
     * Activity under test, set by start() and read by next(), answer(), action9() and clickOk().
     */
    private MainActivity a;

    /**
     * Installs a package with the given version code and gives it one activity, named pkg + ".A",
     * that matches f; for example app("com.oblania.old", 0, migrate) returns
     * com.oblania.old/com.oblania.old.A, which tests compare with started intents.
     */
    private ComponentName app(String pkg, int version, IntentFilter f) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.versionCode = version;
        shadowOf(ctx.getPackageManager()).installPackage(p);
        ComponentName c = new ComponentName(pkg, pkg + ".A");
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(c, f);
        return c;
    }

    private void start() throws Exception {
        // startupUrl is static, so a startup link left by an earlier test in the same sandbox
        // would otherwise change how MainActivity starts; it is cleared through reflection first.
        Field f = MainActivity.class.getDeclaredField("startupUrl");
        f.setAccessible(true);
        f.set(null, null);
        // setup() runs create, start and resume, so the activity is fully shown before the config
        // arrives.
        a = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // A config entry of the form 1:<Base64>, here encoding the text body; the fallback page
        // intent is later expected to carry exactly that text as its body extra.
        a.onConfig(new String[]{"1:" + Base64.encodeToString("body".getBytes(), Base64.NO_WRAP)});
    }

    /**
     * Removes and returns the oldest started intent not yet read, so each call yields a new one,
     * or null once nothing more was started.
     */
    private Intent next() {
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Runs the main looper after delivering the result, so dialogs or activities the result
     * handler posts exist before the next assertion.
     */
    private void answer(Intent i, int code, Intent data) {
        shadowOf(a).receiveResult(i, code, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void action9() throws Exception {
        // Calls handleAction with code 9 through reflection, so no view has to be clicked.
        Method m = MainActivity.class.getDeclaredMethod("handleAction", int.class);
        m.setAccessible(true);
        m.invoke(a, 9);
    }

    private void clickOk() {
        // Throws if no dialog was shown, so each clickOk also checks that a dialog appeared.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newerInstallationTakesDataThenThisOneIsUninstalled() throws Exception {
        // A version code of 2 leads to mode 1 below; after that installation answers OK and the
        // dialog is confirmed, the next intent has this app's own package as its data.
        ComponentName c = app("com.oblania.next", 2, migrate);
        start();
        action9();
        clickOk();
        Intent i = next();
        assertEquals(c, i.getComponent());
        assertEquals(1, i.getIntExtra("mode", 0));
        answer(i, RESULT_OK, null);
        clickOk();
        assertEquals("package:com.oblania.app", next().getDataString());
    }

    @Test
    public void olderInstallationGivesDataElseFallbackPage() throws Exception {
        start();
        action9();
        // No package answers the migration filter yet, so action 9 goes straight to the page built
        // from the config body.
        assertEquals("body", next().getStringExtra("body"));
        ComponentName c = app("com.oblania.old", 0, migrate);
        action9();
        Intent i = next();
        assertEquals(c, i.getComponent());
        // Mode 2 here, against mode 1 for the version-2 package in the test above; the package and
        // className extras tell the older installation where to deliver its data.
        assertEquals(2, i.getIntExtra("mode", 0));
        assertEquals("com.oblania.app", i.getStringExtra("package"));
        assertEquals(MigrateActivity.class.getName(), i.getStringExtra("className"));
        answer(i, RESULT_OK, null);
        clickOk();
        i = next();
        assertEquals("package:com.oblania.old", i.getDataString());
        // Cancelling the request made for package:com.oblania.old still ends on the body page.
        answer(i, RESULT_CANCELED, null);
        assertEquals("body", next().getStringExtra("body"));
    }

    @Test
    public void migrateActivityUnpacksUserDataInside() throws Exception {
        // The archive holds a normal entry and one whose name climbs out with ../; only the first
        // may appear, under UserData, and nothing named evil in the external files root.
        File zip = new File(ctx.getCacheDir(), "d.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("save/slot1"));
            z.write(7);
            z.putNextEntry(new ZipEntry("../evil"));
            z.write(7);
        }
        Activity m = Robolectric.buildActivity(MigrateActivity.class, new Intent().setData(Uri.fromFile(zip))).create().get();
        assertEquals(RESULT_OK, shadowOf(m).getResultCode());
        File root = ctx.getExternalFilesDir(null);
        assertTrue(new File(root, "UserData/save/slot1").isFile());
        assertFalse(new File(root, "evil").exists());
        // Without a data URI there is nothing to unpack, so the result is RESULT_CANCELED.
        m = Robolectric.buildActivity(MigrateActivity.class, new Intent()).create().get();
        assertEquals(RESULT_CANCELED, shadowOf(m).getResultCode());
        // a zip cut off in the middle of its second entry
        ByteArrayOutputStream cut = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(cut)) {
            z.putNextEntry(new ZipEntry("save/slot2"));
            z.write(7);
            z.putNextEntry(new ZipEntry("save/slot3"));
            // 80000 random bits give about 10000 bytes that deflate barely shrinks, while slot2's
            // entry takes only a few dozen bytes, so cutting the archive in half (about 5000
            // bytes) lands inside slot3's data.
            z.write(new BigInteger(80000, new java.util.Random(1)).toByteArray());
        }
        Files.write(zip.toPath(), Arrays.copyOf(cut.toByteArray(), cut.size() / 2));
        m = Robolectric.buildActivity(MigrateActivity.class, new Intent().setData(Uri.fromFile(zip))).create().get();
        // The damaged archive gives RESULT_CANCELED even though slot2 was complete.
        assertEquals(RESULT_CANCELED, shadowOf(m).getResultCode());
        // with the data in place the older installation is not asked again
        new File(ctx.getFilesDir(), "data.bin").createNewFile();
        app("com.oblania.old", 0, migrate);
        // With data.bin now present, action 9 opens the body page instead of starting the older
        // installation.
        start();
        action9();
        assertEquals("body", next().getStringExtra("body"));
    }

    @Test
    public void askedForDataZipsUserDataForTheAsker() throws Exception {
        // This save file is what the archive sent to the asker must contain, named relative to
        // UserData.
        File save = new File(ctx.getExternalFilesDir(null), "UserData/save/slot1");
        save.getParentFile().mkdirs();
        Files.write(save.toPath(), new byte[]{7});
        // FileProvider keeps the roots it read in an earlier test's sandbox
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        ComponentName asker = new ComponentName("com.oblania.next", "com.oblania.next.MigrateActivity");
        // Mode 2 with package and className names who asked for the data; MigrateActivity answers
        // by starting that exact component with a content URI it may read.
        Activity m = Robolectric.buildActivity(MigrateActivity.class, new Intent().putExtra("mode", 2)
                .putExtra("package", asker.getPackageName()).putExtra("className", asker.getClassName())).create().get();
        Intent i = shadowOf(m).getNextStartedActivity();
        assertEquals(asker, i.getComponent());
        assertNotEquals(0, i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Reads the granted URI through the content resolver, expecting exactly one entry whose
        // single byte is 7.
        try (ZipInputStream z = new ZipInputStream(ctx.getContentResolver().openInputStream(i.getData()))) {
            assertEquals("save/slot1", z.getNextEntry().getName());
            assertEquals(7, z.read());
            assertNull(z.getNextEntry());
        }
        // When the asker reports success, MigrateActivity passes RESULT_OK on and finishes.
        shadowOf(m).receiveResult(i, RESULT_OK, null);
        assertEquals(RESULT_OK, shadowOf(m).getResultCode());
        assertTrue(m.isFinishing());
    }

    @Test
    public void askedToTakeDataAsksTheCallerForIt() {
        ActivityController<MigrateActivity> c = Robolectric.buildActivity(MigrateActivity.class, new Intent().putExtra("mode", 1));
        // The calling package has to be set before create(), since the request built during create
        // is addressed to the caller.
        shadowOf(c.get()).setCallingPackage("com.oblania.old");
        Activity m = c.create().get();
        Intent i = shadowOf(m).getNextStartedActivity();
        // Asked in mode 1, this app sends ACTION_MIGRATE in mode 2 to the caller, naming its own
        // MigrateActivity as the receiver.
        assertEquals(InstalledApps.ACTION_MIGRATE, i.getAction());
        assertEquals("com.oblania.old", i.getPackage());
        assertEquals(2, i.getIntExtra("mode", 0));
        assertEquals("com.oblania.app", i.getStringExtra("package"));
        assertEquals(MigrateActivity.class.getName(), i.getStringExtra("className"));
        // A refusal from the caller is passed on as RESULT_CANCELED.
        shadowOf(m).receiveResult(i, RESULT_CANCELED, null);
        assertEquals(RESULT_CANCELED, shadowOf(m).getResultCode());
        assertTrue(m.isFinishing());
    }

    @Test
    public void signInAppsTriedInTurnTokenSaved() throws Exception {
        start();
        // With no app for the stacksapp scheme installed, starting launches nothing.
        assertNull(next());
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme("stacksapp");
        // Two packages now answer VIEW on the stacksapp scheme, so the next start() sends a login
        // request to one of them.
        app("com.sign.a", 1, f);
        app("com.sign.b", 1, f);
        start();
        Intent i = next();
        assertEquals("login", i.getStringExtra("action"));
        assertEquals("oblania", i.getStringExtra("app"));
        answer(i, RESULT_CANCELED, null);
        // After the first refuses, the other one is tried, so j must name a different component.
        Intent j = next();
        assertNotEquals(i.getComponent(), j.getComponent());
        // A successful answer carries code 1 and a result string, after which the activity shows a
        // dialog titled Activation reset.
        answer(j, RESULT_OK, new Intent().putExtra("code", 1).putExtra("result", "1|tok|abcde"));
        assertEquals("Activation reset", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
