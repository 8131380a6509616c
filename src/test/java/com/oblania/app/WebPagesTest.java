/*
 * Checks that the app's pages are served by LocalHttpHost and loaded into its web views, that the
 * page bridge reaches both the host and MainActivity, and how remote page flows end. Tests start
 * MainActivity with main() and trigger buttons or private methods through call(). They read the
 * web view either from the WebViewActivity that opened() builds or from the content view after
 * startup(), and both keep it in the field web. Pages fetched over HTTP from the running host are
 * compared as text with the files under src/main/web/stacks_webroot_base. Dialogs shown from
 * background threads are awaited by polling.
 */
package com.oblania.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import com.xway.app.Bumper;
import com.xway.web.FullWebViewActivity;
import com.xway.web.PowerWebView;
import com.xway.web.WebBridge;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    /**
     * Dialog message the flows end with when the activation code is refused; awaitDialog matches
     * it against the whole message.
     */
    static final String REFUSED = "The activation code was refused.";
    /**
     * Web view under test, set by opened() or startup().
     */
    PowerWebView web;

    @After
    public void clearStartupLink() throws Exception {
        java.lang.reflect.Field f = MainActivity.class.getDeclaredField("startupUrl");
        f.setAccessible(true);
        f.set(null, null);
    }

    static Object call(Object o, String name, Object... args) throws Exception {
        // Picks the first declared method with the given name and argument count. Inherited
        // methods are not searched, and of two overloads with equal counts either may be picked,
        // as getDeclaredMethods has no fixed order. A call such as call(a, "handleAction", 9)
        // passes a boxed Integer that invoke unboxes.
        for (Method m : o.getClass().getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(o, args);
            }
        throw new NoSuchMethodException(name);
    }

    static String text(InputStream in) throws Exception {
        // Reads the whole stream as UTF-8 and closes it.
        try (in) { return new String(in.readAllBytes(), UTF_8); }
    }

    /** The page as the running host answers it over HTTP. */
    static String get(String url) throws Exception {
        return text(new URL(url).openStream());
    }

    static String page(String name) throws Exception {
        // The path is relative to the working directory, so the expected files are found only when
        // tests run from the module folder.
        return new String(Files.readAllBytes(Paths.get("src/main/web/stacks_webroot_base", name)), UTF_8);
    }

    static WebResourceRequest request(String url) {
        // Answers getUrl with the parsed URL, getMethod with GET, every boolean getter with true,
        // and any other method, such as getRequestHeaders, with null.
        return (WebResourceRequest) Proxy.newProxyInstance(WebPagesTest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url)
                        : m.getName().equals("getMethod") ? "GET" : m.getReturnType() == boolean.class ? true : null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the dialog that a background thread of the activity shows. */
    static void awaitDialog(String message) throws Exception {
        // Up to 1000 rounds of draining the looper and sleeping 10 ms, about ten seconds, before
        // failing; contentEquals compares the message by content, since it need not be a String.
        for (int i = 0; i < 1000; i++) {
            idle();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d != null && message.contentEquals(shadowOf(d).getMessage())) return;
            Thread.sleep(10);
        }
        fail("no dialog: " + message);
    }

    static MainActivity main(Intent i) {
        return Robolectric.buildActivity(MainActivity.class, i).setup().get();
    }

    WebViewActivity opened(MainActivity a) {
        // The next started intent must target WebViewActivity; that activity is then built from
        // it, and its private webView field is read.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), i.getComponent().getClassName());
        WebViewActivity w = Robolectric.buildActivity(WebViewActivity.class, i).setup().get();
        web = ReflectionHelpers.getField(w, "webView");
        return w;
    }

    @Test
    public void helpFaqUpdateAndFeedbackPagesComeFromTheHost() throws Exception {
        MainActivity a = main(new Intent(Intent.ACTION_MAIN));
        String body = LocalHttpHost.getBaseUrl() + "stacks_webroot_base/page3.html";
        // The config body is the URL of page3 on the host, given as entry 1 in Base64.
        a.onConfig(new String[]{"1:" + android.util.Base64.encodeToString(body.getBytes(UTF_8), 0)});
        // Each pair is a button id and the number of the page it must open; for example btnFaq
        // must load a URL whose content equals page7.html.
        int[][] buttons = {{R.id.help, 6}, {R.id.btnFaq, 7}, {R.id.btnUpdate, 2}, {R.id.btnFeedback, 3}};
        for (int[] b : buttons) {
            a.findViewById(b[0]).performClick();
            opened(a);
            String url = shadowOf(web).getLastLoadedUrl();
            // The URL is on the loopback host, so get() fetches it from the running server rather
            // than from a file.
            assertTrue(url, url.startsWith("http://127.0.0.1:"));
            assertEquals(page("page" + b[1] + ".html"), get(url));
        }
    }

    @Test
    public void failedPageRedirectsToCenter() throws Exception {
        MainActivity a = main(new Intent(Intent.ACTION_MAIN));
        a.findViewById(R.id.help).performClick();
        opened(a);
        WebViewClient c = shadowOf(web).getWebViewClient();
        String page6 = shadowOf(web).getLastLoadedUrl();
        // the web view's requests go through the factory to the host's files
        assertEquals(page("page6.html"), text(c.shouldInterceptRequest(web, request(page6)).getData()));
        // Reporting an error for page6, with a null error object, makes the client load
        // center.html from the host instead.
        c.onReceivedError(web, request(page6), null);
        idle();
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(LocalHttpHost.getBaseUrl() + "stacks_webroot_base/center.html", url);
        assertEquals(page("center.html"), get(url));
    }

    MainActivity startup() throws Exception {
        MainActivity a = main(new Intent(Intent.ACTION_VIEW, Uri.parse("oblania://start?q=hello")));
        call(a, "handleAction", 9);
        ViewGroup content = a.findViewById(android.R.id.content);
        web = (PowerWebView) content.getChildAt(content.getChildCount() - 1);
        return a;
    }

    @Test
    public void startupLinkOpensTheWebViewWithTheJsBridge() throws Exception {
        startup();
        Object bridge = shadowOf(web).getJavascriptInterface(WebBridge.JS_NAME);
        // The bridge hands the page the link the activity was started with, unchanged.
        assertEquals("oblania://start?q=hello", call(bridge, "getStartupProtocalURL"));
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(LocalHttpHost.getBaseUrl(), url);
        assertEquals(page("index.html"), get(url));
        ((WebBridge) bridge).close(); // the page closes it
        idle();
        // Closing through the bridge removes the web view from its parent once the looper runs.
        assertNull(web.getParent());
    }

    @Test
    public void jsBridgeReachesTheHostAndTheActivity() throws Exception {
        MainActivity a = startup();
        Object b = shadowOf(web).getJavascriptInterface(WebBridge.JS_NAME);
        String base = (String) call(b, "getLocalHttpURLBase");
        assertTrue(base, base.matches("http://127\\.0\\.0\\.1:\\d+/"));
        // Port 0 lets the system pick a free port for a second server that answers every path with
        // the same text.
        NanoHTTPD remote = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession s) {
                return newFixedLengthResponse("remote page");
            }
        };
        remote.start();
        String uri = "http://127.0.0.1:" + remote.getListeningPort() + "/r.html";
        assertEquals(false, call(b, "IsLocalHttpURICached", uri));
        // Loading through the bridge returns the HTTP status 200 and caches the page, so after the
        // remote server stops the cache check is true and the host's handler still answers from
        // the cache.
        assertEquals(200, call(b, "LocalHttpLoadURI", uri, false));
        remote.stop();
        assertEquals(true, call(b, "IsLocalHttpURICached", uri));
        assertEquals("remote page", text(LocalHttpHost.getHandler().intercept(web, request(uri)).getData()));
        // SwitchToStartGame shows the download button and StartGame the centre logo, each only
        // after the looper runs the posted work.
        call(b, "SwitchToStartGame");
        idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnDownload).getVisibility());
        call(b, "StartGame");
        idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.center_logo_root).getVisibility());
        awaitDialog(REFUSED); // the download flow's retry is refused
    }

    @Test
    public void fullWebViewResultRunsTheEmbeddedKeyFile() throws Exception {
        MainActivity a = main(new Intent(Intent.ACTION_MAIN));
        // A zip with one .bum entry under assets is written where Bumper reads the data file.
        File data = new File(Bumper.getDataFilePath(a));
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(data))) {
            z.putNextEntry(new ZipEntry("assets/0123456789abcdef0123456789abcdef.bum"));
            z.write(1);
        }
        call(a, "openRemoteWebView", LocalHttpHost.getBaseUrl() + "stacks_webroot_base/page6.html");
        // openRemoteWebView starts FullWebViewActivity for a result with request code 10008; the
        // test builds that activity, closes its page through the bridge, and hands its result code
        // and intent back to MainActivity.
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(10008, r.requestCode);
        FullWebViewActivity f = Robolectric.buildActivity(FullWebViewActivity.class, r.intent).setup().get();
        PowerWebView fw = ReflectionHelpers.getField(f, "webView");
        ((WebBridge) shadowOf(fw).getJavascriptInterface(WebBridge.JS_NAME)).close(); // the page closes it
        idle();
        assertTrue(f.isFinishing());
        shadowOf(a).receiveResult(r.intent, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
        awaitDialog(REFUSED); // fly refuses
        data.delete();
        // With the data file gone, a second RESULT_OK for request 10008, this time without data,
        // ends with the file_can_modified dialog.
        a.onActivityResult(10008, android.app.Activity.RESULT_OK, null);
        awaitDialog(a.getString(R.string.file_can_modified));
    }

    @Test
    public void remotePagesWithEmptyAnswers() throws Exception {
        MainActivity a = main(new Intent(Intent.ACTION_MAIN));
        ViewGroup container = a.findViewById(R.id.webContainer);
        // The count taken here lets the test check that the fetch below leaves the container
        // unchanged.
        int children = container.getChildCount();
        call(a, "fetchRemoteContent"); // 1012: no page, no embedded web view
        idle();
        assertEquals(children, container.getChildCount());
        call(a, "handleAction", 5); // 1013: no page, no data file
        awaitDialog(a.getString(R.string.file_can_modified));
        call(a, "handleAction", -28); // 1014: no page
        awaitDialog(a.getString(R.string.file_server_failure));
    }
}
