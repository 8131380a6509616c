/*
 * Robolectric tests for MainActivity's screens and dialogs: code entry, activation, server config,
 * the error codes handled by the private handleAction, starting play, loading the native library,
 * the background download, and keyboard layout. start() launches the activity as a launcher
 * intent, and call() reaches its private methods by reflection. dialog() waits on the main looper
 * for the latest showing AlertDialog that has a given title. reset() puts the static MainActivity
 * and Bumper fields back after each test, so values set in one test do not carry into the next.
 */
package com.oblania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.xway.app.Bumper;
import com.xway.unity.PlayerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity a;

    @After
    public void reset() {
        MainActivity.mode = MainActivity.Mode.None;
        MainActivity.hook = null;
        Bumper.startMode = Bumper.flags = Bumper.upgradeCount = 0;
    }

    private MainActivity start(Intent intent) {
        // Every intent gets the launcher action and category, so the extras a test adds ride on an
        // ordinary launch.
        return a = Robolectric.buildActivity(MainActivity.class, intent.setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    private MainActivity start() {
        return start(new Intent());
    }

    /**
     * Idles the looper before checking, so a condition that holds after one idle returns without
     * sleeping; it gives up after 10 seconds.
     */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Waits for a showing dialog with this title (a string resource or a text) and answers it. */
    private AlertDialog dialog(Object title) {
        // An Integer is looked up as a string resource and anything else is cast to String, as in
        // dialog("Activation code").
        String t = title instanceof Integer ? a.getString((Integer) title) : (String) title;
        // Only a dialog that is still showing counts, so an earlier dismissed dialog with the same
        // title cannot match.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && t.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String message(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }

    private void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(String text) {
        ((EditText) a.findViewById(R.id.edit)).setText(text);
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int visibility(int id) {
        return a.findViewById(id).getVisibility();
    }

    private Object call(String name, Object arg) throws Exception {
        // An Integer argument is matched to an int parameter, as in handleAction(int); any other
        // argument is matched by its exact class, such as String for handleTryResult.
        Method m = MainActivity.class.getDeclaredMethod(name, arg instanceof Integer ? int.class : arg.getClass());
        m.setAccessible(true);
        Object r = m.invoke(a, arg);
        shadowOf(Looper.getMainLooper()).idle();
        return r;
    }

    private void assertPage(int type) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), i.getComponent().getClassName());
        // Defaults to 0, so a page intent without a "type" extra fails against any page number
        // asserted here.
        assertEquals(type, i.getIntExtra("type", 0));
    }

    private static String b64(String s) {
        // NO_WRAP keeps the encoding on one line, so it fits inside a single comma-separated
        // config item.
        return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
    }

    @Test
    public void startShowsCodeEntryOrResetsAStoredToken() {
        start();
        assertEquals(View.VISIBLE, visibility(R.id.edit));
        assertEquals(View.GONE, visibility(R.id.center_logo_root));
        assertEquals("Version 1.0.38", ((TextView) a.findViewById(R.id.versionText)).getText().toString());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // A stored token makes the next launch show the reset dialog; its neutral button clears
        // the token and opens page 2.
        Bumper.saveToken(a, "stored");
        start();
        press(dialog("Activation reset"), DialogInterface.BUTTON_NEUTRAL);
        assertEquals("", Bumper.getToken(a));
        assertPage(2);
    }

    @Test
    public void activateShortCodeOpensHelpLongCodeIsRefused() {
        start();
        Button submit = a.findViewById(R.id.submit);
        // Once text is entered, the clear button shows and submit switches to its active text
        // color.
        type("abc");
        assertEquals(View.VISIBLE, visibility(R.id.clear));
        assertEquals(a.getColor(R.color.submit_text_active), submit.getCurrentTextColor());
        // A three-letter code opens page 3 instead of starting activation.
        click(R.id.submit);
        assertPage(3);
        click(R.id.clear);
        assertEquals("", ((EditText) a.findViewById(R.id.edit)).getText().toString());
        assertEquals(View.INVISIBLE, visibility(R.id.clear));
        assertEquals(a.getColor(R.color.submit_text_inactive), submit.getCurrentTextColor());

        // Five letters start activation: the center logo shows, followed by the "Activation code"
        // dialog.
        type("ABCDE");
        click(R.id.submit);
        assertEquals(View.VISIBLE, visibility(R.id.center_logo_root));
        dialog("Activation code");
    }

    @Test
    public void upgradeCodeShortIsToastedLongIsRefused() {
        start();
        // Four letters are rejected with a toast; the six letters below reach the same "Activation
        // code" dialog as a long activation code.
        type("abcd");
        click(R.id.btnContinue);
        assertEquals(a.getString(R.string.invalid_full_url), ShadowToast.getTextOfLatestToast());
        type("abcdef");
        click(R.id.btnContinue);
        dialog("Activation code");
    }

    @Test
    public void startButtonHandlesTheTryAnswer() throws Exception {
        start();
        click(R.id.btnStart);
        dialog("Activation code");
        assertTrue(a.findViewById(R.id.btnStart).isEnabled());

        // handleTryResult takes the reply text: "success:abc" leads to the file_server_failure
        // message, and any other text to the upgrade_using dialog.
        call("handleTryResult", "success:abc");
        assertEquals(a.getString(R.string.file_server_failure), message(dialog(R.string.error_title)));
        call("handleTryResult", "something");
        dialog(R.string.upgrade_using);
    }

    @Test
    public void optionsStartIsRefused() {
        start();
        click(R.id.btnOptions);
        assertEquals(View.VISIBLE, visibility(R.id.center_logo_root));
        dialog("Activation code");
    }

    @Test
    public void serverConfigIsApplied() throws Exception {
        start();
        // Config items are id:value pairs joined by commas, with text values in Base64; the
        // assertions below use item 1 as the feedback URL, item 3 as the text shown for action 9,
        // and item 8 as a toast.
        assertEquals(Bumper.makeResult(0, ""), a.onConfig(new String[]{
                "1:" + b64("http://feedback") + ",3:" + b64("Maintenance tonight") + ",6:1|0|2,8:" + b64("Hello")}));
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        click(R.id.help);
        assertEquals(View.VISIBLE, visibility(R.id.btnFeedback));
        // Consumes the page started by the help click, so the next read returns the feedback page.
        shadowOf(a).getNextStartedActivity();
        click(R.id.btnFeedback);
        assertEquals("http://feedback", shadowOf(a).getNextStartedActivity().getStringExtra("body"));

        call("handleAction", 3);
        assertEquals(String.format(a.getString(R.string.msg_upgrade), 2), message(dialog(R.string.remind)));
        call("handleAction", 9);
        assertEquals("Maintenance tonight", message(dialog(R.string.remind)));

        // After "2:1", action 9 shows upgrade_using instead of the maintenance text.
        a.onConfig(new String[]{"2:1"});
        call("handleAction", 9);
        dialog(R.string.upgrade_using);
    }

    @Test
    public void playMarksACrashAndStartsThePlayer() throws Exception {
        // The "unity" extra is passed on unchanged to the PlayerActivity that action 6 starts.
        start(new Intent().putExtra("unity", "session-1"));
        call("handleAction", 6);
        // Action 6 writes a maycrash marker in the files dir before the player starts.
        assertTrue(new File(a.getFilesDir(), "maycrash").exists());
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("session-1", i.getStringExtra("unity"));
        assertTrue(a.isFinishing());

        // Launched without the extra, action 6 shows an error dialog, and its negative button
        // finishes the activity.
        start();
        call("handleAction", 6);
        press(dialog(R.string.error_title), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());

        start();
        // With a continue marker in the files dir, action 6 deletes the marker and finishes.
        File marker = new File(a.getFilesDir(), "continue");
        assertTrue(marker.createNewFile());
        call("handleAction", 6);
        assertFalse(marker.exists());
        assertTrue(a.isFinishing());
    }

    @Test
    public void nativeLibraryIsLoadedAndTheHookCalled() throws Exception {
        start();
        int[] calls = {0};
        MainActivity.hook = activity -> calls[0]++;
        // With no library file in the files dir, the call still returns "" and runs the hook once.
        assertEquals("", a.onLoadLibrary(new String[0]));
        assertEquals(1, calls[0]);

        // The JDK's libextnet.so is copied to the ABI's libc++-shared.so path so that a real
        // shared object is loaded; /proc/self/maps then shows it mapped into this process.
        File lib = new File(a.getFilesDir(), "lib/" + Bumper.getABIName() + "/libc++-shared.so");
        lib.getParentFile().mkdirs();
        Files.copy(new File(System.getProperty("java.home"), "lib/libextnet.so").toPath(), lib.toPath());
        a.onLoadLibrary(new String[0]);
        assertEquals(2, calls[0]);
        assertTrue(new String(Files.readAllBytes(new File("/proc/self/maps").toPath())).contains(lib.getCanonicalPath()));
    }

    @Test
    public void refreshCertificateFailureIsShown() {
        start();
        // The certificate refresh fails here; afterwards btnOpen is enabled again and shows its
        // refresh_cert label.
        click(R.id.btnOpen);
        assertEquals(a.getString(R.string.refresh_cert_failed), message(dialog(R.string.error_title)));
        Button open = a.findViewById(R.id.btnOpen);
        assertTrue(open.isEnabled());
        assertEquals(a.getString(R.string.refresh_cert), open.getText().toString());
    }

    @Test
    public void errorDialogsLeadWhereTheCodeSays() throws Exception {
        start();
        // -6 shows file_write_permission, and its neutral button opens page 2.
        call("handleAction", -6);
        AlertDialog d = dialog(R.string.error_title);
        assertEquals(a.getString(R.string.file_write_permission), message(d));
        press(d, DialogInterface.BUTTON_NEUTRAL);
        assertPage(2);
        // -7: the error dialog's positive button leads to the activation dialog, whose neutral
        // button opens page 2.
        call("handleAction", -7);
        press(dialog(R.string.error_title), DialogInterface.BUTTON_POSITIVE);
        press(dialog("Activation code"), DialogInterface.BUTTON_NEUTRAL);
        assertPage(2);

        // -24 shows the no-network dialog, and its positive button opens page 5.
        call("handleAction", -24);
        press(dialog(R.string.no_network_title), DialogInterface.BUTTON_POSITIVE);
        assertPage(5);

        // -1: the positive button of upgrade_using ends on the cannot_access_network message.
        call("handleAction", -1);
        press(dialog(R.string.upgrade_using), DialogInterface.BUTTON_POSITIVE);
        until(() -> a.getString(R.string.cannot_access_network).equals(message(ShadowAlertDialog.getLatestAlertDialog())));

        // -18 shows the size error, also shows btnContinue, and changes the edit field's hint to
        // main_ui_edit_rehint2.
        call("handleAction", -18);
        assertEquals(a.getString(R.string.error_download_size), message(dialog(R.string.error_title)));
        assertEquals(View.VISIBLE, visibility(R.id.btnContinue));
        assertEquals(a.getString(R.string.main_ui_edit_rehint2), ((EditText) a.findViewById(R.id.edit)).getHint().toString());
    }

    @Test
    public void backgroundDownloadAsksForTheNotificationPermission() {
        start();
        // With notifications turned off, the background button first shows a remind dialog that
        // requests POST_NOTIFICATIONS.
        shadowOf(a.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        click(R.id.btnCancel);
        press(dialog(R.string.remind), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertEquals("android.permission.POST_NOTIFICATIONS", r.requestedPermissions[0]);
        // Granting the permission starts DownloadService and moves the task to the back.
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(DownloadService.class.getName(), shadowOf(a.getApplication()).getNextStartedService().getComponent().getClassName());
        assertTrue(shadowOf(a).isTaskMovedToBack());
    }

    @Test
    public void keyboardShrinksAndRestoresTheLogo() {
        start();
        View logo = a.findViewById(R.id.logo);
        int height = logo.getHeight(), screen = logo.getRootView().getHeight();
        // First a display 400 pixels shorter than the root view, as an open keyboard would leave,
        // then full height: the logo's height drops to 0 and then returns to its first value.
        for (int visible : new int[]{screen - 400, screen}) {
            shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(visible);
            a.onGlobalLayout();
            // idleFor lets delayed layout work run before the height is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(visible < screen ? 0 : height, logo.getLayoutParams().height);
        }
    }

    @Test
    public void closeBackAndResumeModes() {
        start();
        a.onBackPressed();
        assertTrue(shadowOf(a).isTaskMovedToBack());
        // On resume, SwitchToGameStart shows the download button, while StartGame resets the mode
        // to None and goes into activation.
        MainActivity.mode = MainActivity.Mode.SwitchToGameStart;
        a.onResume();
        assertEquals(View.VISIBLE, visibility(R.id.btnDownload));
        MainActivity.mode = MainActivity.Mode.StartGame;
        a.onResume();
        assertEquals(MainActivity.Mode.None, MainActivity.mode);
        assertEquals(View.VISIBLE, visibility(R.id.center_logo_root));
        dialog("Activation code");
        // The close button finishes the activity.
        click(R.id.close);
        assertTrue(a.isFinishing());
    }
}
