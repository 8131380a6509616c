/*
 * Robolectric tests for the download flow that runs through MainActivity. A local HttpServer
 * serves the byte arrays in served: /deny answers 403, unknown paths answer 404, and /b is held
 * back until the gate latch opens. Each test writes a task list to load.dat in the files dir and
 * triggers action 4 through the private handleAction. It then follows the flow on the main looper
 * with until(), checking the files placed, the error dialogs, and the size, hash and permission
 * handling of onInstallApk.
 */
package com.oblania.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;
import com.xway.app.Bumper;
import com.xway.unity.PlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final Map<String, byte[]> served = new HashMap<>();
    private final CountDownLatch gate = new CountDownLatch(1); // holds "/b" back
    private HttpServer server;
    private MainActivity a;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress()
        // whenever a URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String p = x.getRequestURI().getPath();
            byte[] b = served.get(p);
            try {
                // The server's handler thread waits here until gate opens, so the /b transfer
                // stays in progress while the test looks at the progress UI.
                if (p.equals("/b")) gate.await();
            } catch (InterruptedException e) {
            }
            // A length of -1 tells HttpServer there is no body; this covers both the 403 for /deny
            // and the 404 for paths with no entry in served.
            x.sendResponseHeaders(p.equals("/deny") ? 403 : b == null ? 404 : 200, b == null ? -1 : b.length);
            if (b != null) x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        // setup() takes the activity through create, start and resume before every test.
        a = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String entry(String types, String name, String path, int size) {
        // Builds one load.dat line as types|name|url|size; for example, entry("0|1", "a.so", "/a",
        // 5000) points at this server's /a with a declared size of 5000.
        return types + "|" + name + "|http://127.0.0.1:" + server.getAddress().getPort() + path + "|" + size;
    }

    private void task(String... entries) throws Exception {
        // Lines are joined with \n and the file is overwritten, so each call replaces the whole
        // task.
        Files.write(new File(a.getFilesDir(), "load.dat").toPath(), String.join("\n", entries).getBytes());
    }

    private void act(int code) throws Exception {
        // handleAction is private, so it is reached by reflection; anything it throws comes back
        // wrapped in InvocationTargetException.
        Method m = MainActivity.class.getDeclaredMethod("handleAction", int.class);
        m.setAccessible(true);
        m.invoke(a, code);
    }

    /**
     * Polls for at most 10 seconds, idling the main looper on each round so that posted UI work
     * and callbacks get to run; the assertion fails the test when time runs out.
     */
    private static void until(BooleanSupplier c) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!c.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }

    private CharSequence dialogText() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? "" : shadowOf(d).getMessage();
    }

    @Test
    public void action4DownloadsPlacesFilesAndPlays() throws Exception {
        byte[] raw = new byte[5000], lib = "lib".getBytes(), data = "data".getBytes();
        // One non-zero byte means assertArrayEquals can tell a.so apart from a zero-filled file of
        // the same length.
        raw[9] = 9;
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("b.so"));
            z.write(lib);
            // A folder entry and a file inside it; the file is checked later as Data/e under the
            // external files dir.
            z.putNextEntry(new ZipEntry("Data/"));
            z.putNextEntry(new ZipEntry("Data/e"));
            z.write(data);
        }
        served.put("/a", raw);
        served.put("/b", zip.toByteArray());
        served.put("/c", data);
        // The /b zip is listed twice, as b.so and as p, so both requests wait on the gate; the
        // assertions below expect a.so raw, b.so holding "lib", d at Bumper.getDataFilePath, and p
        // unpacked under the external files dir.
        task(entry("0|1", "a.so", "/a", 5000), entry("1|1", "b.so", "/b", zip.size()), entry("0|2", "d", "/c", 4), entry("2|9", "p", "/b", zip.size()));
        // 100 available blocks gives far more room than the few kilobytes this task declares, so
        // the space check passes.
        ShadowStatFs.registerStats(a.getFilesDir(), 100, 100, 100);
        act(4);
        View cancel = a.findViewById(R.id.btnCancel);
        // The cancel button appears once the download is under way, while /b is still held by the
        // gate.
        until(() -> cancel.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.progress_area).getVisibility());
        // The click starts DownloadService, but Robolectric only records the start, so the service
        // is built here and is in place for progress updates before the gate opens.
        cancel.performClick();
        Intent service = shadowOf(a.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(DownloadService.class, service).create();
        gate.countDown();
        // Finishing the activity, with PlayerActivity started, marks the end of a run in which
        // every entry was placed.
        until(a::isFinishing);
        assertEquals(PlayerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        String dir = a.getFilesDir() + "/";
        assertArrayEquals(raw, read(dir + "a.so"));
        assertArrayEquals(lib, read(dir + "b.so"));
        assertArrayEquals(data, read(Bumper.getDataFilePath(a)));
        assertArrayEquals(data, read(a.getExternalFilesDir(null) + "/Data/e"));
        // Id 1 is DownloadService's notification; a progress value above 0 shows that
        // updateProgress ran during the download.
        Notification n = shadowOf(a.getSystemService(NotificationManager.class)).getNotification(1);
        assertTrue(n.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
    }

    @Test
    public void shortSpaceAndDownloadErrors() throws Exception {
        served.put("/a", new byte[5000]);
        task(entry("0|1", "e.so", "/a", 5000), entry("0|1", "f.so", "/missing", 1));
        // One block with none available makes free space 0, less than the 5000 + 1 bytes this task
        // declares.
        ShadowStatFs.registerStats(a.getFilesDir(), 1, 0, 0);
        act(4);
        // The dialog quotes the task total, 5000 + 1 = 5001 bytes, as formatted by
        // MainActivity.formatBytes.
        until(() -> dialogText().toString().contains(MainActivity.formatBytes(5001)));
        // Its positive button continues anyway: e.so downloads, then /missing answers 404, which
        // gives the file error.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> dialogText().equals(a.getString(R.string.error_download_file)));
        assertTrue(new File(a.getFilesDir(), "e.so").exists());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnContinue).getVisibility());
        ShadowStatFs.registerStats(a.getFilesDir(), 100, 100, 100);
        // The declared 4999 bytes differ from the 5000 actually served, which produces the size
        // error.
        task(entry("0|1", "g.so", "/a", 4999));
        act(4);
        until(() -> dialogText().equals(a.getString(R.string.error_download_size)));
        // /deny answers 403, which is shown as error_download_auth.
        task(entry("0|1", "g.so", "/deny", 1));
        act(4);
        until(() -> dialogText().equals(a.getString(R.string.error_download_auth)));
        // a pack that cannot be unpacked: a file stands where it needs a folder
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("Data/e"));
        }
        served.put("/p", zip.toByteArray());
        Files.write(new File(a.getExternalFilesDir(null), "Data").toPath(), new byte[1]);
        task(entry("2|9", "p", "/p", zip.size()));
        act(4);
        until(() -> dialogText().equals(a.getString(R.string.error_download_file)));
    }

    @Test
    public void installApkChecksSizeAndHash() throws Exception {
        byte[] apk = new byte[3000];
        apk[1] = 1;
        served.put("/apk", apk);
        // FileProvider keeps the roots it read in an earlier test's sandbox
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        File f = new File(a.getCacheDir(), "x.apk");
        Files.write(f.toPath(), apk);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/apk";
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        // Arguments by position: the URL at index 2, the declared size 3000 at index 3, and the
        // hash of the same bytes at index 4; a matching hash answers "1|" and starts a view with
        // the package-archive MIME type.
        assertEquals("1|", install(new String[]{"", "", url, "3000", Bumper.getStrongHash(f.getPath()), ""}));
        assertEquals("application/vnd.android.package-archive", shadowOf(a).getNextStartedActivity().getType());
        // A hash that doesn't match answers "-11|" and starts no activity.
        assertEquals("-11|", install(new String[]{"", "", url, "3000", "0123456789abcdef0123456789abcdef", ""}));
        assertNull(shadowOf(a).getNextStartedActivity());

        a.deleteTempApk();
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(false);
        // Without install permission, onInstallApk requests it with a result request code of 3001
        // and waits for the answer, so it runs on a worker thread while until() idles the main
        // looper.
        FutureTask<String> t = new FutureTask<>(() -> a.onInstallApk(new String[]{"", "", url, "3000", Bumper.getStrongHash(f.getPath()), ""}));
        new Thread(t).start();
        until(() -> {
            ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
            return r != null && r.requestCode == 3001;
        });
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        // Permission is granted first, and then RESULT_OK for 3001 lets the waiting call carry on
        // to "1|".
        a.onActivityResult(3001, android.app.Activity.RESULT_OK, null);
        until(t::isDone);
        assertEquals("1|", t.get());
    }

    private String install(String[] content) throws Exception {
        // Runs on its own thread so until() can keep idling the main looper while onInstallApk is
        // working.
        FutureTask<String> t = new FutureTask<>(() -> a.onInstallApk(content));
        new Thread(t).start();
        until(t::isDone);
        return t.get();
    }
}
