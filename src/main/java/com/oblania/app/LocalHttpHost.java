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
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import fi.iki.elonen.NanoHTTPD;

/**
 * The app's local web host. The bundled archive (assets/stacks_webroot_base.zip) is unpacked under the app's
 * files dir (files/webroot) and served over HTTP on 127.0.0.1, on a free port, at the root: its pages sit under
 * stacks_webroot_base/, and "/" answers the web root's index.html. Other apps get getBaseUrl() and load the
 * pages from the server; the app's own web views get them straight from the files through getHandler(),
 * which also answers a URI that loadUri() fetched into the cache.
 */
public class LocalHttpHost {
    /** loadUri's answers besides an HTTP status: a URI it cannot fetch, and a failed fetch. */
    public static final int BAD_URI = -1, FETCH_FAILED = -2;

    private static final String HOST = "127.0.0.1";
    private static final long MAX_CACHED = 64L << 20;

    private static volatile File root;
    private static volatile File cacheDir;
    private static volatile String webRoot;
    private static volatile int port;
    private static Server server;

    private static final RequestHandler handler = LocalHttpHost::intercept;

    public static void init(Context context) {
        root = new File(context.getFilesDir(), "webroot");
        cacheDir = new File(context.getCacheDir(), "localhttp");
    }

    /** Unpacks the named asset archive into the web root, in place of what was there. */
    public static void installArchive(Context context, String name) throws IOException {
        if (root == null) init(context);
        File dir = root;
        deleteTree(dir);
        if (!dir.mkdirs() && !dir.isDirectory()) throw new IOException("cannot create " + dir);
        String base = dir.getCanonicalPath() + File.separator;
        try (ZipInputStream zip = new ZipInputStream(context.getAssets().open(name))) {
            byte[] buf = new byte[16384];
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                File f = new File(dir, e.getName());
                if (!f.getCanonicalPath().startsWith(base)) continue; // outside the web root
                if (e.isDirectory()) {
                    f.mkdirs();
                    continue;
                }
                f.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(f)) {
                    for (int n; (n = zip.read(buf)) > 0; ) out.write(buf, 0, n);
                }
            }
        }
    }

    /** Starts the server on a free loopback port; a running one stays. */
    public static synchronized void start() throws IOException {
        if (server != null && server.isAlive()) return;
        Server s = new Server();
        s.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        server = s;
        port = s.getListeningPort();
    }

    public static synchronized void stop() {
        if (server != null) server.stop();
        server = null;
        port = 0;
    }

    /** The folder (under the web root) whose index.html answers "/". */
    public static void setWebRoot(String name) {
        webRoot = name;
    }

    /** http://127.0.0.1:<port>/ */
    public static String getBaseUrl() {
        return "http://" + HOST + ":" + port + "/";
    }

    public static RequestHandler getHandler() {
        return handler;
    }

    /** Whether loadUri has the URI in the cache. */
    public static boolean isCached(String uri) {
        File f = cacheFile(uri);
        return f != null && f.isFile();
    }

    /**
     * Fetches the URI (relative ones are the local host's) into the cache, unless it is there already and
     * reload is false. Answers 200 when it is in the cache, another HTTP status when the server gave no page
     * (nothing is cached then), BAD_URI or FETCH_FAILED.
     */
    public static int loadUri(String uri, boolean reload) {
        File f = cacheFile(uri);
        if (f == null) return BAD_URI;
        if (!reload && f.isFile()) return 200;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(absolute(uri)).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(20000);
            int status = c.getResponseCode();
            if (status < 200 || status > 299) return status;
            f.getParentFile().mkdirs();
            File tmp = new File(f.getPath() + ".part");
            long total = 0;
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[16384];
                for (int n; (n = in.read(buf)) > 0; ) {
                    if ((total += n) > MAX_CACHED) throw new IOException("too large");
                    out.write(buf, 0, n);
                }
            } catch (IOException ex) {
                tmp.delete();
                throw ex;
            }
            String type = c.getContentType();
            write(new File(f.getPath() + ".type"), type != null ? type : mimeOf(uri));
            if (!tmp.renameTo(f)) {
                f.delete();
                if (!tmp.renameTo(f)) return FETCH_FAILED;
            }
            return 200;
        } catch (IOException | RuntimeException ex) {
            return FETCH_FAILED;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    // --- the files and the cache ---

    private static String absolute(String uri) {
        String u = uri.trim();
        int hash = u.indexOf('#');
        if (hash >= 0) u = u.substring(0, hash);
        return java.net.URI.create(getBaseUrl()).resolve(u).toString();
    }

    private static File cacheFile(String uri) {
        try {
            String u = absolute(uri);
            if (!u.matches("(?i)https?://.+") || cacheDir == null) return null;
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest(u.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return new File(cacheDir, sb.toString());
        } catch (Exception ex) {
            return null;
        }
    }

    /** The host's file for a decoded URL path, or null: "/" and folders answer their index.html. */
    static File fileFor(String path) {
        File dir = root;
        if (dir == null || path == null) return null;
        path = path.replaceAll("/{2,}", "/");
        if (!path.startsWith("/")) path = "/" + path;
        String wr = webRoot;
        try {
            String base = dir.getCanonicalPath() + File.separator;
            File f = new File(dir, path.equals("/") && wr != null ? wr + "/index.html" : path);
            if (!f.exists() && wr != null) f = new File(new File(dir, wr), path); // the web root's own links
            if (f.isDirectory()) f = new File(f, "index.html");
            return f.isFile() && f.getCanonicalPath().startsWith(base) ? f : null;
        } catch (IOException ex) {
            return null;
        }
    }

    private static final Map<String, String> MIME = new HashMap<>();

    static {
        String[] t = {"html", "text/html", "htm", "text/html", "js", "application/javascript", "css", "text/css",
                "json", "application/json", "txt", "text/plain", "xml", "text/xml", "svg", "image/svg+xml",
                "png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif",
                "webp", "image/webp", "ico", "image/x-icon", "woff", "font/woff", "woff2", "font/woff2",
                "ttf", "font/ttf", "mp3", "audio/mpeg", "mp4", "video/mp4", "wasm", "application/wasm"};
        for (int i = 0; i < t.length; i += 2) MIME.put(t[i], t[i + 1]);
    }

    static String mimeOf(String name) {
        int q = name.indexOf('?');
        if (q >= 0) name = name.substring(0, q);
        int dot = name.lastIndexOf('.');
        String m = dot < 0 ? null : MIME.get(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        return m != null ? m : "application/octet-stream";
    }

    private static WebResourceResponse intercept(WebView view, WebResourceRequest request) {
        if (request == null || request.getUrl() == null) return null;
        String method = request.getMethod();
        if (method != null && !method.equalsIgnoreCase("GET")) return null;
        Uri u = request.getUrl();
        try {
            if ("http".equals(u.getScheme()) && HOST.equals(u.getHost()) && u.getPort() == port && port > 0) {
                File f = fileFor(u.getPath() == null ? "/" : u.getPath());
                return f == null ? null : response(mimeOf(f.getName()), new FileInputStream(f));
            }
            File c = cacheFile(u.toString());
            if (c == null || !c.isFile()) return null;
            String type = read(new File(c.getPath() + ".type"));
            if (type == null || type.isEmpty()) type = mimeOf(u.getPath() == null ? "" : u.getPath());
            return response(type, new FileInputStream(c));
        } catch (IOException ex) {
            return null;
        }
    }

    /** "text/html; charset=utf-8" -> mime text/html, encoding utf-8 (UTF-8 for text without one). */
    private static WebResourceResponse response(String contentType, InputStream in) {
        String[] parts = contentType.split(";");
        String mime = parts[0].trim(), encoding = null;
        for (int i = 1; i < parts.length; i++) {
            String p = parts[i].trim();
            if (p.toLowerCase(Locale.ROOT).startsWith("charset=")) encoding = p.substring(8).replace("\"", "");
        }
        if (encoding == null && (mime.startsWith("text/") || mime.endsWith("javascript") || mime.endsWith("json")))
            encoding = "UTF-8";
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-cache");
        return new WebResourceResponse(mime, encoding, 200, "OK", headers, in);
    }

    private static void write(File f, String s) throws IOException {
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(s.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String read(File f) {
        try (InputStream in = new FileInputStream(f)) {
            byte[] b = new byte[(int) Math.min(f.length(), 1024)];
            int n = in.read(b);
            return n > 0 ? new String(b, 0, n, StandardCharsets.UTF_8) : "";
        } catch (IOException ex) {
            return null;
        }
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }

    /** Serves the web root's files to GET and HEAD; nothing else. */
    private static class Server extends NanoHTTPD {
        Server() {
            super(HOST, 0);
        }

        @Override
        public Response serve(IHTTPSession session) {
            Method m = session.getMethod();
            if (m != Method.GET && m != Method.HEAD) {
                return newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, MIME_PLAINTEXT, "Method not allowed");
            }
            File f = fileFor(session.getUri());
            if (f == null) return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
            String mime = mimeOf(f.getName());
            if (mime.startsWith("text/") || mime.endsWith("javascript")) mime += "; charset=utf-8";
            try {
                Response r = newFixedLengthResponse(Response.Status.OK, mime, new FileInputStream(f), f.length());
                r.addHeader("Cache-Control", "no-cache");
                return r;
            } catch (IOException ex) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
            }
        }
    }
}
