package com.oblania.app;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.xway.app.RequestHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import fi.iki.elonen.NanoHTTPD;

/**
 * The app's local web host: the bundled archive, unpacked under the files dir, served over HTTP on
 * 127.0.0.1 at a free port ("/" answers the web root's index.html). The app's own web views get the same
 * files through getHandler(), which also answers the URIs that loadUri() fetched into the cache.
 */
public class LocalHttpHost {
    /**
     * Null until init runs. init must come before installArchive, start and any lookup.
     */
    private static File root;
    private static File cacheDir;
    private static String webRoot;
    private static NanoHTTPD server;

    private static final RequestHandler handler = LocalHttpHost::intercept;

    public static void init(Context context) {
        root = new File(context.getFilesDir(), "webroot");
        cacheDir = new File(context.getCacheDir(), "localhttp");
    }

    /** Unpacks the named asset archive into the web root. */
    public static void installArchive(Context context, String name) throws IOException {
        // The trailing separator keeps a sibling such as "webroot2/x" from passing the prefix
        // check.
        String base = root.getCanonicalPath() + File.separator;
        try (ZipInputStream zip = new ZipInputStream(context.getAssets().open(name))) {
            byte[] buf = new byte[16384];
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                File f = new File(root, e.getName());
                // Entries whose canonical path leaves the web root, such as "../x", are skipped.
                // Folders come from each file's parent.
                if (e.isDirectory() || !f.getCanonicalPath().startsWith(base)) continue;
                f.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(f)) {
                    for (int n; (n = zip.read(buf)) > 0; ) out.write(buf, 0, n);
                }
            }
        }
    }

    /** Starts the server on a free loopback port; a running one stays. */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        // Port 0 lets the system pick a free port, and getBaseUrl reads the port actually bound.
        NanoHTTPD s = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                File f = fileFor(session.getUri());
                try {
                    if (f != null) return newChunkedResponse(Response.Status.OK, mimeOf(f.getName()), new FileInputStream(f));
                } catch (IOException ex) {
                }
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
            }
        };
        // The second argument runs the server thread as a daemon.
        s.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        server = s;
    }

    /** The folder whose index.html answers "/". */
    public static void setWebRoot(String name) {
        webRoot = name;
    }

    public static String getBaseUrl() {
        // Before start() the URL carries port 0.
        return "http://127.0.0.1:" + (server != null ? server.getListeningPort() : 0) + "/";
    }

    public static RequestHandler getHandler() {
        return handler;
    }

    public static boolean isCached(String uri) {
        return cacheFile(uri).isFile();
    }

    /** Fetches the URI (a relative one is the host's) into the cache: 200, the server's other status, or -1. */
    public static int loadUri(String uri, boolean reload) {
        File f = cacheFile(uri);
        if (!reload && f.isFile()) return 200;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(new URL(getBaseUrl()), uri).openConnection();
            int status = c.getResponseCode();
            if (status != 200) return status;
            f.getParentFile().mkdirs();
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(f)) {
                byte[] buf = new byte[16384];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
            return 200;
        } catch (IOException ex) {
            // Drops a partial file so isCached does not report a broken download.
            f.delete();
            return -1;
        }
    }

    private static File cacheFile(String uri) {
        // A name-based UUID of the exact URI string, so the same URI always maps to one file.
        // Other spellings of the same address get separate entries.
        return new File(cacheDir, UUID.nameUUIDFromBytes(uri.getBytes()).toString());
    }

    /** The web root's file for a URL path, or null. */
    private static File fileFor(String path) {
        try {
            File f = new File(root, path.equals("/") ? webRoot + "/index.html" : path);
            // Same prefix rule as installArchive. Only regular files inside the root are returned.
            return f.isFile() && f.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator) ? f : null;
        } catch (IOException ex) {
            return null;
        }
    }

    private static String mimeOf(String name) {
        String mime = URLConnection.guessContentTypeFromName(name);
        // Names with no known extension are served as HTML.
        return mime != null ? mime : "text/html";
    }

    private static WebResourceResponse intercept(WebView view, WebResourceRequest request) {
        Uri u = request.getUrl();
        // URLs on the local host read the web root directly. Any other URL is answered only from
        // loadUri's cache, otherwise null.
        File f = u.toString().startsWith(getBaseUrl()) ? fileFor(u.getPath()) : cacheFile(u.toString());
        try {
            // The type comes from the URL path, because cache files are UUID names with no
            // extension.
            return f != null && f.isFile() ? new WebResourceResponse(mimeOf(u.getPath()), "UTF-8", new FileInputStream(f)) : null;
        } catch (IOException ex) {
            return null;
        }
    }
}
