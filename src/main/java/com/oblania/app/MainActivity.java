/*
 * Drives the launcher screen. It binds the views, starts a local web host, signs in or activates
 * through Bumper, and then reacts to the integer action codes that Bumper calls return. Blocking
 * Bumper calls run on short-lived worker threads, and each posts its code back through
 * runOnUiThread into handleAction, which picks the next dialog, layout or background step, so most
 * flows are chains of worker call, UI callback and handleAction. As the Bumper and FileDownloader
 * listener, the activity also shows chunked download progress, moves or unzips downloaded files
 * into place, downloads and verifies APKs, and parses config strings. Embedded PowerWebView pages
 * reach back into the activity through JsBridge.
 */
package com.oblania.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.xway.app.Bumper;
import com.xway.app.DownloadReader;
import com.xway.app.DownloadTask;
import com.xway.app.ErrorDialogs;
import com.xway.app.FileDownloader;
import com.xway.app.HttpDownloader;
import com.xway.app.Notice;
import com.xway.app.RequestHandler;
import com.xway.app.ResultLauncher;
import com.xway.unity.PlayerActivity;
import com.xway.web.DefaultBridge;
import com.xway.web.FullWebViewActivity;
import com.xway.web.PowerWebView;
import com.xway.web.WebBridge;
import com.xway.web.WebClients;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Registers itself as the listener for clicks, focus changes, global layout, text edits, Bumper
 * callbacks and file-download callbacks, so the overrides further down are entered from those
 * sources rather than called directly.
 */
public class MainActivity extends AppCompatActivity
        implements View.OnClickListener, View.OnFocusChangeListener, ViewTreeObserver.OnGlobalLayoutListener, TextWatcher, Bumper.Listener, FileDownloader.Callback {
    /**
     * Launch URI, kept only when the starting intent's data carries a non-empty "q" query
     * parameter; it is static, so getStartupUrl and JavaScript through JsBridge can read it.
     */
    private static String startupUrl;
    /**
     * Optional static hook; onLoadLibrary calls its onLoaded after the native library loads, and
     * skips it when it is null.
     */
    public static LibraryHook hook;
    /**
     * Name of the web root; onCreate replaces it with the bumper_webroot_base string resource
     * before LocalHttpHost uses it for the archive name, the web root and the error page path.
     */
    private static String webrootBase = "stacks_webroot_base";
    /**
     * Static, so the -3 branch of handleAction fetches a setup code at most once per process; a
     * second -3 opens the error page instead.
     */
    private static boolean retried = false;
    /**
     * Set by config entry 2 in onConfig; showStartupNotice then shows the exit dialog and skips
     * the rest of its startup steps.
     */
    private boolean quitRequested = false;
    /**
     * Used for the device check, the background download start and the required-space query, while
     * Downloader.reset and Downloader.service are reached statically.
     */
    private final Downloader downloader = new Downloader();

    /**
     * Requests that onResume acts on: SwitchToGameStart shows the main layout, StartGame starts
     * the download flow and None does nothing.
     */
    public enum Mode {None, SwitchToGameStart, StartGame}

    /**
     * Public and static so it can be set while another screen is in front; onResume reads it once
     * and sets it back to None before acting.
     */
    public static Mode mode = Mode.None;

    private LinearLayout inputRow;

    private EditText codeInput;
    private ImageView clearIcon;
    private ImageView logoView;
    private LinearLayout rootLayout;
    private LinearLayout loadingPanel;
    private LinearLayout progressPanel;
    private TextView statusText;
    private ZzHorizontalProgressBar progressBar;
    private LinearLayout webContainer;

    /**
     * Embedded web view made by loadEmbeddedWeb; it is null when none is shown, which hideWebView
     * checks before removing it.
     */
    private PowerWebView webView;
    /**
     * Logo size captured when the keyboard opens, so onGlobalLayout can animate the logo back to
     * it when the keyboard closes.
     */
    private int logoWidth;
    private int logoHeight;
    /**
     * Set in the -3 branch when no setup code comes back; handleActionCode then treats a following
     * code 3 as the cue to rerun startRemoteCheck instead of dispatching it.
     */
    private boolean pendingStart = false;

    /**
     * Downloads an APK to temporary.apk in the download dir, checks its size and hash, and
     * installs it. It returns 1 when installation reports success, 0 when it reports failure, and
     * -11 for any download, size or hash failure. It blocks on CountDownLatch waits for UI updates
     * and for the download, so calling it on the UI thread would freeze the screen until the
     * download ends.
     */
    private int downloadAndVerifyApk(String downloadUrl, String sha256, String md5, int expectedSize) throws InterruptedException {
        String outputPath =  Bumper.getDownloadDir(this) + "/temporary.apk";
        final File targetFile = new File(outputPath);
        // 检查文件是否已存在且完整
        if (targetFile.exists()) {
            // An existing file of the expected size whose hash matches either expected value is
            // installed at once with no download; any other existing file is deleted so the
            // download starts from nothing.
            if (targetFile.length() == expectedSize) {
                String fileHash = Bumper.getStrongHash(targetFile.getAbsolutePath());
                // A case-insensitive match with either the sha256 or the md5 argument is enough.
                if (fileHash != null && (fileHash.toLowerCase().compareTo(sha256.toLowerCase()) == 0 || fileHash.toLowerCase().compareTo(md5.toLowerCase()) == 0)) {
                    installLocalApk(outputPath);
                    return 1;
                }
            }
            // 文件不完整或哈希不匹配,删除重新下载
            targetFile.delete();
        }
        // Held in an array so the anonymous listener and the install callback can write it; it
        // starts at -11, so every path that never sets it reports failure.
        final int[] retValue = {-11};

        // Waits until showVerifyProgress has made the progress panel visible on the UI thread, so
        // the progress updates below land on a shown panel.
        final CountDownLatch progressLatch = new CountDownLatch(1);
        runOnUiThread(()-> showVerifyProgress(progressLatch));
        try {
            progressLatch.await();
        }
        catch (InterruptedException ex)
        {}
        final CountDownLatch downloadLatch = new CountDownLatch(1);
        // When download returns false the transfer never started, so the latch is released at once
        // and -11 is returned without waiting for listener callbacks.
        if (!HttpDownloader.download(downloadUrl, outputPath, 0, false, new HttpDownloader.Listener() {

            private void showProgress(long current, long total, long speed) {
                // Example: current 5242880, total 20971520 and speed 1048576 give
                // "(5.00MB/20.00MB,25.00%,1.00MB/s)".
                statusText.setText(String.format("(%s/%s,%.2f%%,%s/s)"
                        , formatBytes(current), formatBytes(total),
                        current > 0 ? (double) current / (double) total * 100.0 : 0.0, formatBytes(speed)));
                // The bar uses the 0..10000 scale set in showVerifyProgress, so 25% becomes 2500.
                progressBar.setProgress((int) ((double) current / (double) total * 10000.0));
            }

            // Runs on the UI thread; it fills the bar and shows the checking text, then releases
            // the latch that onComplete waits on.
            private void showChecking(CountDownLatch latch) {
                progressBar.setProgress(10000);
                statusText.setText(getString(R.string.re_check));
                latch.countDown();
            }

            @Override
            public void onError(int index, int code, String message) {
                // Any download error leaves the result at -11 and wakes the waiting thread.
                retValue[0] = -11;
                downloadLatch.countDown();
            }

            @Override
            public int onProgress(int index, long total, long current, long speed) {
                // The view update is posted with runOnUiThread because views may only be touched
                // on the UI thread; the listener always gets 0 back.
                runOnUiThread(() -> showProgress(current, total, speed));
                return 0;
            }

            @Override
            public void onComplete(int index) {
                // 下载成功,校验哈希
                CountDownLatch checkingLatch = new CountDownLatch(1);
                // Waits for the checking state to appear before hashing, so the user sees it while
                // the hash is computed.
                runOnUiThread(()-> showChecking(checkingLatch));
                try {
                    checkingLatch.await();
                }
                catch (InterruptedException ex)
                {}

                // A missing file or a length other than expectedSize ends the wait with the result
                // still -11.
                File file = new File(outputPath);
                if (!file.exists()) {
                    downloadLatch.countDown();
                    return;
                }

                if (file.length() != expectedSize) {
                    downloadLatch.countDown();
                    return;
                }

                String fileHash = Bumper.getStrongHash(outputPath);
                // Only the first 32 characters of the computed hash, lowercased, are compared with
                // each expected value.
                if (fileHash != null && (fileHash.substring(0, 32).toLowerCase().compareTo(sha256.toLowerCase()) == 0 || fileHash.substring(0, 32).toLowerCase().compareTo(md5.toLowerCase()) == 0)) {
                    // installPackage reports back through its callback: a value of 0 or more sets
                    // the result to 1 and a negative one sets it to 0. Only then is the waiting
                    // thread released.
                    Bumper.installPackage(MainActivity.this, outputPath, (i)->{
                        retValue[0] = i >= 0 ? 1 : 0;
                        downloadLatch.countDown();
                    });
                } else {
                    // 哈希一致才安装
                    downloadLatch.countDown();
                }
            }
        })) {
            downloadLatch.countDown();
        }
        try {
            // Released by onError, by each onComplete path, by the install callback or by a failed
            // start.
            downloadLatch.await();
        }
        catch (InterruptedException ex)
        {}

        // Hides and resets the progress panel whether or not the install happened.
        runOnUiThread(()-> resetProgressUi());

        return retValue[0];
    }

    /**
     * Opens the system installer with an ACTION_VIEW intent of the APK MIME type. From Android 7.0
     * on, the file is exposed through a FileProvider under the authority packageName +
     * ".FileProvider" with a read grant, since plain file URIs cannot be passed to other apps
     * there. On older versions a file URI is used, and a missing file returns false. It returns
     * true once the activity is started.
     */
    private boolean installApk(String filePath) {
        File file = new File(filePath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri apkUri;
        // 判断版本是否在7.0以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            apkUri = FileProvider.getUriForFile(this.getBaseContext(), getPackageName() + ".FileProvider", file);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // 给目标应用一个临时授权
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            if (!file.exists()) return false;
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // 设置intent的file与MimeType
            apkUri = Uri.fromFile(file);
        }

        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        intent.setAction(Intent.ACTION_VIEW);
        startActivity(intent);
        return true;
    }

    /**
     * Extracts every entry of zipFile under targetPath and returns the total size of the files
     * written, or -1 if any exception occurs; files already extracted stay on disk in that case.
     */
    private long extractZipEntries(ZipFile zipFile, String targetPath)
    {
        try {
            Enumeration<? extends ZipEntry> iterator = zipFile.entries();
            ZipEntry ze;
            long r = 0;
            // Canonical root with a trailing separator, so a sibling folder whose name merely
            // begins with the root name does not pass the prefix check below.
            String targetRoot = new File(targetPath).getCanonicalPath() + File.separator;
            while (iterator.hasMoreElements()) {
                ze = iterator.nextElement();
                InputStream stream = zipFile.getInputStream(ze);
                if (stream == null) continue;
                // Entries whose canonical path lands outside targetRoot, for example names
                // containing "../", are skipped and their stream closed.
                File writeFile = new File(targetPath + "/" + ze.getName());
                // 跳过解压到目标目录之外的条目
                if (!writeFile.getCanonicalPath().startsWith(targetRoot)) {
                    stream.close();
                    continue;
                }
                // Directory entries only create the folder and add nothing to the total.
                if (ze.isDirectory()) {
                    writeFile.mkdirs();
                    stream.close();
                    continue;
                }
                // Parents are created for file entries because an archive may list a file before
                // its directory entry, or with no directory entry at all.
                File parentFile = writeFile.getParentFile();
                if(!parentFile.exists()){
                    parentFile.mkdirs();
                }

                // try-with-resources closes both the entry stream and the output file even when a
                // read or write throws.
                try (stream; BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(writeFile))) {
                    int entrySize = (int) ze.getSize();
                    int bufSize = 524288;
                    byte[] buf = new byte[bufSize];
                    int len;
                    // Copies in 512 KiB blocks until the entry's declared size is reached or the
                    // stream ends; with full reads, a 1,200,000-byte entry takes reads of 524288,
                    // 524288 and 151424 bytes.
                    for (int i = 0; i < entrySize; i += len) {
                        len = stream.read(buf, 0, bufSize);
                        if (len < 0) {
                            break;
                        }
                        outputStream.write(buf, 0, len);
                    }
                    outputStream.flush();
                }
                // The running total uses the length of the written file on disk.
                r+=writeFile.length();
            }
            return r;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Extracts the single entry named zipEntryPath to targetPath, replacing any existing file. It
     * returns false when the entry or its stream is missing, or on any exception.
     */
    private boolean extractZipEntry(ZipFile zipFile, String zipEntryPath, String targetPath)
    {
        try {
            ZipEntry ze = zipFile.getEntry(zipEntryPath);
            if (ze == null) return false;
            InputStream stream = zipFile.getInputStream(ze);
            if (stream == null) return false;

            File writeFile = new File(targetPath);
            if (writeFile.exists()) {
                writeFile.delete();
            }
            try (stream; BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(targetPath))) {
                int entrySize = (int) ze.getSize();
                int bufSize = 524288;
                byte[] buf = new byte[bufSize];
                int len;
                for (int i = 0; i < entrySize; i += len) {
                    len = stream.read(buf, 0, bufSize);
                    if (len < 0) {
                        break;
                    }
                    outputStream.write(buf, 0, len);
                }
                outputStream.flush();
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Formats a byte count with base 1024: 500 gives "500Bytes", 1536 gives "1.50KB" and 3145728
     * gives "3.00MB"; larger values are still shown in MB.
     */
    public static String formatBytes(long bytes) {
        if (bytes < 1024) {
            return String.format("%d" , bytes) + "Bytes";
        } else if (bytes < 1024 * 1024) {
            return String.format("%.2f" , ((double)bytes) / 1024)+ "KB";
        } else {
            return String.format("%.2f" , ((double)bytes) / (1024 * 1024)) + "MB";
        }
    }

    /**
     * Total size from onDownloadStart; onChunkProgress captures it for each progress update.
     */
    private long totalBytes = 0;
    /**
     * Bytes of files already placed by onFileDownloaded. It is atomic because it is added to in
     * that callback and read on the UI thread in updateChunkProgress.
     */
    private final AtomicLong downloadedBytes = new AtomicLong();
    /**
     * Speed sampling state: the time and byte count of the last sample, and the speed computed
     * from them.
     */
    private long lastSampleTime = 0;
    private long lastSampleBytes = 0;
    private long speed = 0;

    /**
     * Latest figures reported for one download chunk, stored in chunkStats under the chunk index.
     */
    private class ChunkStat {
        public long received;
        public long cached;
        public long size;
    }

    private HashMap<Integer, ChunkStat> chunkStats = new HashMap<>();
    /**
     * Runs on the UI thread for each chunk update. The first call after switchLayout shows the
     * cancel button and starts the remote content fetch. Each call stores the chunk figures, sums
     * them across chunks and redraws the bar and status line.
     */
    private void updateChunkProgress(int index, long received, long cached, long size, long total)
    {
        if (!progressShown) {
            progressShown = true;
            cancelButton.setVisibility(View.VISIBLE);
            startRemoteFetch();
        }

        // A chunk seen for the first time gets a new entry, and later reports overwrite its
        // values, so the sums reflect each chunk's latest report rather than adding reports
        // together.
        if (!chunkStats.containsKey(index)) {
            ChunkStat chunkStat = new ChunkStat();
            chunkStat.received = received;
            chunkStat.cached =cached;
            chunkStat.size = size;
            chunkStats.put(index, chunkStat);
        }
        else {
            ChunkStat chunkStat = chunkStats.get(index);
            chunkStat.received = received;
            chunkStat.cached =cached;
            chunkStat.size = size;
        }
        long downloaded = downloadedBytes.get();
        long downloadTotal = 0;
        long cachedTotal = 0;
        for (ChunkStat stat:chunkStats.values()) {
            downloadTotal+=stat.received;
            cachedTotal+=stat.cached;
        }
        // The denominator is never less than the total from onDownloadStart, even when the summed
        // chunk figures are smaller.
        if (downloadTotal < total) {
            downloadTotal = total;
        }
        long now = System.currentTimeMillis();
        // The first call only starts the clock, and speed keeps its previous value until a full
        // second has passed.
        if (lastSampleTime == 0) {
            lastSampleTime = now;
        }
        else {
            long interval = now - lastSampleTime;
            // Example: 3,000,000 new bytes over 1500 ms give 3,000,000 / 1.5 = 2,000,000 bytes per
            // second. If the byte count has not grown, speed keeps its last value, but the sample
            // point still moves forward.
            if (interval >= 1000) {
                //interval in ms.
                long currentTotalBytes = (downloaded+cachedTotal);
                lastSampleTime = now;
                if (currentTotalBytes > lastSampleBytes) {
                    long deltaBytes = currentTotalBytes - lastSampleBytes;

                    if (deltaBytes == 0) {
                        speed = 0;
                    }
                    else {
                        speed = (long)( (double)deltaBytes / (((double)interval) / 1000.0) );
                    }
                }
                lastSampleBytes = currentTotalBytes;
            }
        }

        // The ratio counts only bytes of placed files, so the bar moves as files finish; 5 MB of
        // 20 MB gives 0.25, shown as 2500 on the 0..10000 bar.
        double p = (double)downloaded / (double)downloadTotal;
        progressBar.setProgress((int)(p * 10000));
        String txt = String.format("%s/%s,%.2f%%  (%s,%s/s)",
                formatBytes(downloaded),
                formatBytes(downloadTotal),
                downloaded > 0 ? p * 100 : 0,
                formatBytes(cachedTotal),
                formatBytes(speed));
        statusText.setText(txt);
        try {
            // The notification service gets figures in thousands of bytes so they fit in an int;
            // exceptions there are ignored and never stop the on-screen update.
            DownloadService service = Downloader.service;
            if (service != null) service.updateProgress((int)(downloadTotal / 1000), (int)(downloaded / 1000));
        }
        catch (Exception ex)
        {}
    }

    /**
     * Resets the bar to the 0..10000 scale and shows the file count and the formatted total size.
     */
    private void showDownloadStart(int fileCount, long totalSize)
    {
        progressBar.setProgress(0);
        progressBar.setMax(10000);
        progressPanel.setVisibility(View.VISIBLE);
        loadingText.setText(R.string.progress_start);
        statusText.setText(String.format(getString(R.string.download_start),fileCount, formatBytes(totalSize)));
    }

    /**
     * Non-cancelable dialog showing the required space; the positive button starts the background
     * download and the negative one ends the process.
     */
    private void showDiskSpaceDialog(long required)
    {
        // The "{0}" placeholder in the resource text is replaced with the formatted size, for
        // example "2.50MB".
        String message = getString(R.string.disk_size_not_enough).replace("{0}",formatBytes(required));
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.remind))
                .setIcon(R.drawable.dialog_icon)
                .setMessage(message)
                .setPositiveButton(getString(R.string.download_bg),  (d, v)->{downloadInBackground(d,v);})
                .setNegativeButton(getString(R.string.exit_app),  (d, v)->{System.exit(0);})
                .setOnCancelListener((d)->onDiskCancel(required, d))
                .create().show();
    }

    /**
     * Shows the same dialog again if it is ever cancelled, so the user has to pick one of the
     * buttons.
     */
    private void onDiskCancel(long required, DialogInterface d)
    {
        showDiskSpaceDialog(required);
    }

    /**
     * Runs the background start off the UI thread, because startInBackground blocks until it
     * returns an action code.
     */
    private void downloadInBackground(DialogInterface d, int v)
    {
        new Thread(()->{
            startBackgroundDownload();
        }).start();
    }

    private void startBackgroundDownload()
    {
        // Blocks until the downloader returns an action code, then dispatches that code on the UI
        // thread.
        int actionID = downloader.startInBackground(this, this);
        runOnUiThread(()->runActionAfterBackground(actionID));
    }

    private void runActionAfterBackground(int actionID)
    {
        handleAction(actionID);
    }

    /**
     * Prepares the progress panel for verification and then releases the latch that
     * downloadAndVerifyApk waits on.
     */
    private void showVerifyProgress(CountDownLatch cdl)
    {
        progressBar.setProgress(0);
        progressBar.setMax(10000);
        statusText.setText(getString(R.string.file_verify));
        progressPanel.setVisibility(View.VISIBLE);
        cdl.countDown();
    }

    private void showDiskDialog()
    {
        showDiskSpaceDialog(downloader.getRequiredSpace());
    }

    public ResultLauncher<Intent, ActivityResult> getLauncher()
    {
        return activityLauncher;
    }
    /**
     * Switches to the loading layout and retries the network step on a worker thread; the
     * resulting code goes to handleAction.
     */
    private void startDownloadFlow()
    {
        switchLayout(false);

        new Thread(()->{
            retryNetworkAsync();
        }).start();
    }
    /**
     * Asks about notification permission before the download service starts. The first button
     * requests it, the neutral one starts the service without asking, and "continue" leaves things
     * as they are.
     */
    private void showNotificationDialog()
    {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.remind))
                .setIcon(R.drawable.dialog_icon)
                .setMessage(getString(R.string.notification_permission_required))
                .setPositiveButton(getString(R.string.download_bg), (d, v)->{requestNotificationPermission(d,v);})
                .setNeutralButton(getString(R.string.retry),  (d, v)->{onSkipPermission(d,v);})
                .setNegativeButton(getString(R.string.continue_run), (d, v)->{})
                .create().show();
    }
    private void requestNotificationPermission(DialogInterface d, int v)
    {
        // The service starts whether permission is granted or denied; the request only gives the
        // user the chance to allow notifications.
        XXPermissions.with(this).permission("android.permission.NOTIFICATION_SERVICE").request(new OnPermissionCallback() {
            @Override
            public void onGranted(List<String> permissions, boolean all) {
                startDownloadService();
            }

            @Override
            public void onDenied(List<String> permissions, boolean never) {
                startDownloadService();
            }
        });
    }
    private void onSkipPermission(DialogInterface d, int v)
    {
        startDownloadService();
    }
    /**
     * Shows the main layout and opens WebViewActivity with page type 2.
     */
    public void openErrorPage() {
        showMainLayout();
        Intent i = new Intent(this, WebViewActivity.class);
        i.putExtra("type", 2);
        startActivity(i);
    }

    /**
     * Fixed URI used to find an installed companion app that handles sign-in.
     */
    public static String getServiceUrl()
    {
        return "stacksapp://navapp:8000/service";
    }

    /**
     * Receives the result of a sign-in attempt; null means no handler produced a token.
     */
    public interface ResultCallback
    {
        void onResult(String code);
    }

    /**
     * Tries the resolved handler activities one at a time, starting at index i, and passes the
     * login action with the app token, app name, device id and local base URL. A successful result
     * ends the chain. An exception or an unusable result moves on to i+1. Once i runs past the
     * list, or info is null, the callback gets null.
     */
    private  static void launchServiceChooser(Activity activity, ResultLauncher<Intent, ActivityResult> launcher, List<ResolveInfo> info, int i, ResultCallback callback )
    {
        if (info != null && i >= 0 && i < info.size()) {
            try {
                ResolveInfo resolveInfo = info.get(i);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));

                intent.putExtra("action", "login");
                intent.putExtra("app", activity.getString(R.string.stacks_token));
                intent.putExtra("appName", activity.getString(R.string.app_name));
                intent.putExtra("did", Bumper.getDeviceId(activity));
                intent.putExtra("baseURL", LocalHttpHost.getBaseUrl());

                launcher.launch(intent, (result) -> {
                    try {
                        Intent data = result.getData();
                        // An OK result must carry a "code" extra, while the token string is read
                        // from the "result" extra and split on '|'. For "1|tok|abc" the token
                        // "tok" is saved and the active code set to ":" and then to "abc"; with
                        // "1|tok" it stays ":".
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            if (data != null && data.hasExtra("code")) {
                                String authCode = data.getStringExtra("result");
                                if (authCode != null && authCode.length() > 0) {
                                    String[] values = Bumper.split(authCode, '|');
                                    if (values.length > 0 && Integer.parseInt(values[0]) == 1 && values.length > 1
                                            && values[1].length() > 0) {
                                        //save the token.
                                        Bumper.saveToken(activity, values[1]);
                                        Bumper.SetActiveCode(":");
                                        if (values.length > 2 && values[2].length() > 0) {
                                            Bumper.SetActiveCode(values[2]);
                                        }
                                        activity.runOnUiThread(() -> {
                                            if (callback != null) {
                                                callback.onResult(authCode);
                                            }
                                        });
                                        return;
                                    }
                                }
                            }
                        } else if (data != null && data.hasExtra("code")) {
                            // A result that is not OK but still carries "code" ends the chain with
                            // null instead of trying the next handler.
                            activity.runOnUiThread(() -> {
                                if (callback != null) {
                                    callback.onResult(null);
                                }
                            });
                            return;
                        }
                    } catch (Exception ex) {}
                    // Anything else, including a parse failure, moves on to the next handler.
                    activity.runOnUiThread(()-> launchServiceChooser(activity, launcher, info, i+1, callback));
                });
            }
            catch (Exception ex)
            {
                activity.runOnUiThread(()-> launchServiceChooser(activity, launcher, info, i+1, callback));
            }
            return;
        }
        if (callback != null) {
            callback.onResult(null);
        }
    }

    /**
     * Looks up activities for the service URI. If any exist it starts the chooser chain on the UI
     * thread and returns true. It returns false when none resolve or the lookup throws, so the
     * caller can fall back to a direct launch.
     */
    public static boolean tryLaunchService(Activity activity, ResultLauncher<Intent, ActivityResult> activityLauncher, ResultCallback callback)
    {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getServiceUrl()));
            PackageManager pm = activity.getPackageManager();
            List<ResolveInfo> info = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (info.size() > 0) {
                activity.runOnUiThread(()-> launchServiceChooser(activity, activityLauncher, info, 0, callback));
                return true;
            }
        } catch (Exception ex) {
        }

        return false;
    }

    private Button startButton, continueButton, optionButton, downloadButton, cancelButton, openButton, updateButton;

    private Button submitButton, helpButton, faqButton;

    private TextView loadingText;

    private String bodyText, alertText;

    /**
     * Switches between the idle layout (true: code input, action buttons, and an upgrade banner
     * when Bumper.upgradeCount is above 0) and the loading layout (false: animated loader, with
     * input and actions hidden). Both modes hide the continue, secondary, hint, download and
     * cancel views and clear progressShown, so the next chunk update shows the cancel button again
     * and starts a remote fetch.
     */
    private void switchLayout(boolean idle)
    {
        hideKeyboard();
        if (idle) {
            ImageView iv = findViewById(R.id.image_loading1);
            // Clearing the image through Glide stops the loader animation while the loading panel
            // is hidden.
            Glide.with(this).clear(iv);
            loadingPanel.setVisibility(View.GONE);

            codeInput.setHint(R.string.main_ui_edit_hint);
            inputRow.setVisibility(View.VISIBLE);
            submitButton.setVisibility(View.VISIBLE);

            actionPanel.setVisibility(View.VISIBLE);
            openButton.setVisibility(View.VISIBLE);
            updateButton.setVisibility(View.VISIBLE);
            // The feedback button appears only when config entry 1 supplied body text.
            if (bodyText != null && bodyText.length() > 0) {
                feedbackButton.setVisibility(View.VISIBLE);
            }

            if (Bumper.upgradeCount > 0) {
                bannerPanel.setVisibility(View.VISIBLE);
                bannerText.setText(String.format(getString(R.string.notice_string),Bumper.upgradeCount));
                startButton.setText(R.string.continue_game);
            }
            else
            {
                startButton.setText(R.string.start_game);
            }
        }
        else {
            loadingPanel.setVisibility(View.VISIBLE);
            loadingText.setText(R.string.main_ui_team_info);

            ImageView iv = findViewById(R.id.image_loading1);
            Glide.with(this).load(R.drawable.loading_animation).into(iv);
            inputRow.setVisibility(View.GONE);
            submitButton.setVisibility(View.GONE);
            actionPanel.setVisibility(View.GONE);

            openButton.setVisibility(View.GONE);
            updateButton.setVisibility(View.GONE);
            feedbackButton.setVisibility(View.GONE);

            bannerPanel.setVisibility(View.GONE);
        }

        continueButton.setVisibility(View.GONE);
        secondaryPanel.setVisibility(View.GONE);
        hintText.setVisibility(View.GONE);
        downloadButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);

        progressShown = false;
    }

    private LinearLayout actionPanel;
    private LinearLayout secondaryPanel;

    private TextView hintText;

    private TextView versionText;
    private ImageButton closeButton;
    private LinearLayout bannerPanel;
    private TextView bannerText;
    private Button feedbackButton;
    /**
     * Request code for the FullWebViewActivity opened by openWebViewForResult; onActivityResult
     * matches on it.
     */
    private final int webRequestCode = 10008;

    /**
     * Hides the soft keyboard. When no view has focus, a fresh View supplies the token, and any
     * exception is ignored.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);
            View view = this.getCurrentFocus();
            if (view == null) {
                view = new View(this);
            }
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        catch (Exception ex)
        {}
    }

    /**
     * Startup order matters: views are bound first, then the launch URI is captured, the web root
     * name read and Bumper initialised. Both web activity factories are installed and the local
     * HTTP host set up before anything loads pages from it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_home);

        bindViews();
        try {
            Intent intent = getIntent();
            Uri data = intent.getData();
            String q = null;
            if (data != null) {
                q = data.getQueryParameter("q");
            }
            // Only a data URI with a non-empty "q" parameter is stored; other launches leave
            // startupUrl as it was.
            if (q != null && q.length() > 0) {
                startupUrl = data.toString();
            }
        }
        catch (Exception ex)
        {}


        webrootBase = getString(R.string.bumper_webroot_base);

        Bumper.init(this);

        // FullWebViewActivity pages are served through the local host's request handler when one
        // exists, and load errors are left to default handling.
        FullWebViewActivity.clientFactory = new WebClients.Factory()
        {
            @Override
            public WebResourceResponse shouldIntercept(WebView v, WebResourceRequest r) {
                RequestHandler handler = LocalHttpHost.getHandler();
                return handler != null ? handler.intercept(v, r) : null;
            }
            @Override
            public boolean onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                return false;
            }

            @Override
            public WebBridge createBridge(PowerWebView webView, Activity a, WebBridge.Host callback) {
                return new DefaultBridge(webView, a, callback);
            }
        };
        WebViewActivity.clientFactory = new WebClients.Factory()
        {
            @Override
            public WebResourceResponse shouldIntercept(WebView v, WebResourceRequest r) {
                RequestHandler handler = LocalHttpHost.getHandler();
                return handler != null ? handler.intercept(v, r) : null;
            }
            // On a load error WebViewActivity shows an empty page and points the error redirect at
            // center.html under the local web root, or loads that page directly for a plain
            // WebView; returning true marks the error as handled.
            @Override
            public boolean onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                String url = MainActivity.this.getBaseUrl() + webrootBase + "/center.html";

                if (v instanceof PowerWebView) {
                    PowerWebView w = (PowerWebView)v;
                    w.loadData("<html></html>", "text/html", "UTF-8");
                    w.setErrorRedirectURL(url);
                }
                else {
                    v.loadUrl(url);
                }
                return true;
            }

            @Override
            public WebBridge createBridge(PowerWebView webView, Activity a, WebBridge.Host callback) {
                return new DefaultBridge(webView, a, callback);
            }
        };
        // The bundled archive named after the web root is installed and the host started; a
        // failure in either step is ignored so startup continues.
        LocalHttpHost.init(getBaseContext());
        try {
            LocalHttpHost.installArchive(this, webrootBase + ".zip");
        }
        catch (Exception ex)
        {}

        try {
            LocalHttpHost.start();
        }
        catch (Exception ex)
        {}

        LocalHttpHost.setWebRoot(webrootBase);

        String token = Bumper.getToken(this);

        // With a saved token Bumper launches directly. Without one the external sign-in service is
        // tried, and its callback launches Bumper through startBumperAsync. Only when no service
        // resolves does the direct launch run here too.
        if (token.length() > 0 || !tryLaunchService(MainActivity.this, activityLauncher, (code)-> { startBumperAsync(code);})) {
            Bumper.launch(this, this, (i)->postLaunchResult(i));
        }
    }

    /**
     * Removes the embedded web view and brings back the logo and the loading panel.
     */
    private void hideWebView()
    {
        logoView.setVisibility(View.VISIBLE);
        loadingPanel.setVisibility(View.VISIBLE);

        if (webView != null) {
            webView.setVisibility(View.GONE);
            webContainer.removeView(webView);
            webView = null;
        }
    }

    /**
     * Deletes temporary.apk from the download dir if it is present; it always returns 0.
     */
    public int deleteTempApk()
    {
        try
        {
            String outputPath =  Bumper.getDownloadDir(this) + "/temporary.apk";
            File f = new File(outputPath);
            if (f.exists()) f.delete();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return 0;
    }

    private void bindViews() {
        rootLayout = findViewById(R.id.rootLayout);
        closeButton = findViewById(R.id.close);
        logoView = findViewById(R.id.logo);
        inputRow = findViewById(R.id.inputRow);
        codeInput = findViewById(R.id.edit);
        clearIcon = findViewById(R.id.clear);
        webContainer = findViewById(R.id.webContainer);

        submitButton = findViewById(R.id.submit);
        helpButton = findViewById(R.id.help);

        actionPanel = findViewById(R.id.actionPanel);
        startButton = findViewById(R.id.btnStart);
        continueButton = findViewById(R.id.btnContinue);
        optionButton = findViewById(R.id.btnOptions);
        faqButton = findViewById(R.id.btnFaq);

        secondaryPanel = findViewById(R.id.secondaryPanel);
        downloadButton = findViewById(R.id.btnDownload);
        updateButton = findViewById(R.id.btnUpdate);
        cancelButton = findViewById(R.id.btnCancel);
        openButton = findViewById(R.id.btnOpen);
        feedbackButton = findViewById(R.id.btnFeedback);

        hintText = findViewById(R.id.subtitle);
        bannerPanel = findViewById(R.id.bannerPanel);
        bannerText = findViewById(R.id.bannerText);

        versionText = findViewById(R.id.versionText);

        // Falls back to "1.0" when the package info cannot be read; ".38" is appended, so "2.1" is
        // shown as "2.1.38".
        String versionName = "1.0";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        String fullVersion = versionName + ".38";
        versionText.setText(this.getString(R.string.app_version) + fullVersion);

        closeButton.setOnClickListener(this);
        codeInput.setOnClickListener(this);
        clearIcon.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        faqButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        continueButton.setOnClickListener(this);
        optionButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        updateButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        openButton.setOnClickListener(this);
        feedbackButton.setOnClickListener(this);

        // The global layout listener drives the logo animation in onGlobalLayout as the keyboard
        // opens and closes.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);

        codeInput.setOnFocusChangeListener(this);
        codeInput.addTextChangedListener(this);

        loadingPanel = findViewById(R.id.center_logo_root);
        ImageView iv = findViewById(R.id.image_loading1);
        Glide.with(this).load(R.drawable.loading_animation).into(iv);
        loadingText = findViewById(R.id.loading_text);
        loadingText.setText(R.string.main_ui_team_info);

        progressPanel = findViewById(R.id.progress_area);
        statusText = findViewById(R.id.progress_string);
        progressBar = findViewById(R.id.progress_bar);
    }

    /**
     * Registered when the activity object is constructed, so it exists before onCreate passes it
     * to tryLaunchService.
     */
    protected final ResultLauncher<Intent, ActivityResult> activityLauncher = ResultLauncher.register(this);

    /**
     * Runs once the sign-in service chain ends, whatever code it produced; the code is not used,
     * and Bumper's result goes through runActionAfterOp.
     */
    private  void startBumperAsync(String code)
    {
        Bumper.launch(this, this, (i)->runActionAfterOp(i) );
    }

    private void runActionAfterOp(int code)
    {
        runOnUiThread(()->runActionAfterSignIn(code));
    }

    private void runActionAfterSignIn(int code)
    {
        handleAction(code);
    }

    private void postLaunchResult(int code)
    {
        runOnUiThread(()->runActionAfterLaunch(code));
    }

    private void runActionAfterLaunch(int code)
    {
        handleAction(code);
    }

    /**
     * In start mode 1 with pending upgrades it goes straight to the loading layout and
     * Bumper.Start. Otherwise it disables the start button and runs Bumper.TryRequest on a worker
     * thread.
     */
    private void startRemoteCheck()
    {
        if (Bumper.startMode == 1 && Bumper.upgradeCount > 0) {
            switchLayout(false);
            startRunnableLoad();
            return;
        }

        startButton.setEnabled(false);
        new Thread(()->{
            tryRequestAsync();
        }).start();
    }
    private void tryRequestAsync()
    {
        String code = Bumper.TryRequest();
        runOnUiThread(()->onTryResult(code));
    }
    private void onTryResult(String code)
    {
        handleTryResult(code);
    }
    /**
     * Reads the TryRequest reply. Null or empty becomes -1. "error:N" dispatches N, or -1 if N is
     * not a number. "success:X" needs an X of at least five characters, else -7, and then X is set
     * as the active code on a worker thread. Any other reply becomes -1. Example: "error:-24"
     * dispatches -24, the no-network dialog.
     */
    private void handleTryResult(String code)
    {
        startButton.setEnabled(true);
        if (code == null || code.length() == 0) {
            handleAction(-1);
            return;
        }
        if (code.startsWith("error:")) {
            try {
                handleAction(Integer.parseInt(code.substring(6)));
            }
            catch (Exception ex)
            {
                handleAction(-1);
            }
            return;
        }
        if (code.startsWith("success:")) {
            String result = code.substring(8);
            if (result == null || result.length() < 5) {
                handleAction(-7);
                return;
            }
            switchLayout(false);
            new Thread(()->{setActiveCodeAndHandle(result);}).start();
            return;
        }

        handleAction(-1);
    }

    private void setActiveCodeAndHandle(String code)
    {
        int actionID = Bumper.SetActiveCode(code);
        runOnUiThread(()->handleActionCode(actionID));
    }
    /**
     * After the -3 branch set pendingStart, a code of 3 clears it and reruns startRemoteCheck
     * once; each other code goes to handleAction.
     */
    private void handleActionCode(int code)
    {
        if (pendingStart && code == 3) {
            pendingStart = false;
            startRemoteCheck();
        }
        else {
            handleAction(code);
        }
    }

    private  void  setUpgradeCodeAsync(String code)
    {
        int actionID = Bumper.SetUpgradeCode(code);
        runOnUiThread(()->runActionAfterSetupCode(actionID));
    }

    private void runActionAfterSetupCode(int actionID)
    {
        handleAction(actionID);
    }

    private void checkDeviceAsync()
    {
        int actionID = downloader.checkDevice(this, this);
        runOnUiThread(()->runActionAfterCheckDevice(actionID));
    }
    private void runActionAfterCheckDevice(int actionID)
    {
        handleAction(actionID);
    }

    private void runActionAfterFly(int actionCode)
    {
        handleAction(actionCode);
    }

    /**
     * Runs on a worker thread; passes the hash and key bytes to Bumper.fly and posts the returned
     * code to handleAction.
     */
    private void flyAsync(String hash, byte[] rsaKey)
    {
        int actionID = Bumper.fly(hash, rsaKey);
        runOnUiThread(()->runActionAfterFly(actionID));
    }

    private void runActionAfterSetup(int actionID)
    {
        handleAction(actionID);
    }

    /**
     * Searches the data file, opened as a zip, for the first entry named like assets/<name>.bum
     * directly under assets. Its bytes become the key and the 32 characters before ".bum" the
     * hash, and Bumper.fly runs on a worker thread. If no such entry exists or the file cannot be
     * read, the data file is deleted and the -11 error dialog shown.
     */
    private void loadEmbeddedBumpFile()
    {
        try {
            String zipPath = Bumper.getDataFilePath(this);
            // 查找 assets/ 顶层下的 .bum 文件
            try (ZipFile zipFile = new ZipFile(zipPath)) {
                Enumeration<? extends ZipEntry> iterator = zipFile.entries();
                ZipEntry ze;
                String entryName;
                while (iterator.hasMoreElements()) {
                    ze = iterator.nextElement();
                    // Names are lowercased first, so the extension and prefix checks ignore case
                    // and the hash comes out in lowercase.
                    entryName = ze.getName().toLowerCase();
                    // The do/while(false) block lets each failed check break out and move on to
                    // the next entry.
                    do {
                        if (!entryName.endsWith(".bum")) break;
                        if (!entryName.startsWith("assets/")) break;

                        String startPart = entryName.substring(7);
                        // "assets/" is seven characters long; a slash in the remainder means a
                        // nested entry, which is skipped.
                        if (startPart.indexOf('/') >= 0) break;

                        BufferedInputStream input = new BufferedInputStream(zipFile.getInputStream(ze));
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        int npos = 0;
                        int nBufSize = 16 * 1024;
                        byte[] nBuf = new byte[nBufSize];
                        do {
                            if ((npos = input.read(nBuf, 0, nBufSize)) != -1) {
                                stream.write(nBuf, 0, npos);
                            } else break;
                        } while (true);

                        // The hash is the slice from length - 36 to length - 4, the 32 characters
                        // that end just before ".bum".
                        byte[] rsaKey = stream.toByteArray();
                        // 文件名中 ".bum" 前的 32 个字符
                        String hash = entryName.substring(entryName.length() - 4 - 32, entryName.length() - 4).toLowerCase();
                        Bumper.currentActivity = this;
                        new Thread(() -> flyAsync(hash, rsaKey)).start();
                        return;
                    } while (false);
                }
            }
        }
        catch (IOException ex)
        {}

        try
        {
            String zipPath = Bumper.getDataFilePath(this);
            File fZip = new File(zipPath);
            fZip.delete();
        }
        catch (Exception ex)
        {}
        showErrorDialog(-11);
    }

    /**
     * Hides the logo and loader and inserts a 600 by 200 dp PowerWebView at the top of the web
     * container, lifted by 20 dp. Its DefaultBridge host loads pages, forwards install requests
     * with their callback and hides the view on close.
     */
    private void loadEmbeddedWeb(String initialUrl)
    {
        logoView.setVisibility(View.GONE);
        loadingPanel.setVisibility(View.GONE);

        webView = new PowerWebView(this);
        float density = getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams webLp = new LinearLayout.LayoutParams((int)(600 * density), (int)(200 * density));
        webLp.topMargin = (int)(-20.0f * density);
        webView.setLayoutParams(webLp);
        webContainer.addView(webView, 0);

        webView.setBridge(new DefaultBridge(webView, this, new WebBridge.Host() {

            private void hideWeb()
            {
                hideWebView();
            }
            @Override
            public void onLoad(String url) {
                webView.loadPage(MainActivity.this, url);
            }

            @Override
            public void onUrlChanged(String url) {
            }

            @Override
            public void onOrientation(int degree) {

            }

            @Override
            public void onInstall(String msg, WebBridge.Callback callback) {
                Bumper.installPackage(MainActivity.this, msg, (i)-> {
                    if (callback != null) callback.onResult(i);
                });
            }

            @Override
            public void close() {
                // Hiding is posted to the UI thread because it removes views.
                runOnUiThread ( ()-> hideWeb());
            }

            @Override
            public void onOpen(int width) {
                webView.openMode(MainActivity.this, width);
            }
        }));

        webView.loadPage(this, initialUrl);
    }

    private void openFromRemote(String url)
    {
        loadEmbeddedWeb(url);
    }

    /**
     * Runs on a worker thread; remote call 1012 supplies a URL, and only a non-empty one is shown
     * in the embedded web view.
     */
    private  void fetchRemoteContent()
    {
        String url = Bumper.RemoteCall(1012, "");
        if (url != null && url.length() > 0) {
            runOnUiThread(() -> openFromRemote(url));
        }
    }

    /**
     * Removes init.dat from the files dir, ignoring errors.
     */
    private void deleteInitFile()
    {
        try
        {
            File file = new File(getFilesDir() + "/init.dat");
            if (file.exists()) file.delete();
        }
        catch (Exception ex)
        {}
    }

    /**
     * Runs on a worker thread. An empty reply or an exception from remote call 1014 shows the -7
     * error, and a URL opens in FullWebViewActivity; showErrorDialog posts to the UI thread
     * itself, so it can be called here.
     */
    private void fetchRemoteOrFail()
    {
        try {
            String r = Bumper.RemoteCall(1014, "");
            if (r == null || r.length() == 0) {
                showErrorDialog(-7);
                return;
            }
            runOnUiThread(() -> {
                openWebUrl(r);
            });
        } catch (Exception ex) {
            showErrorDialog(-7);
        }
    }
    private  void openWebUrl(String url)
    {
        openFullWebView(url);
    }

    /**
     * Handler for the no-network dialog: shows the main layout and opens WebViewActivity with page
     * type 5.
     */
    private void openTypeFivePage(DialogInterface d, int which)
    {
        showMainLayout();
        Intent i = new Intent(this, WebViewActivity.class);
        i.putExtra("type", 5);
        startActivity(i);
    }

    /**
     * Runs on a worker thread. Remote call 1013 supplies a URL that opens FullWebViewActivity for
     * a result, after which onActivityResult loads the embedded .bum file; an empty reply or an
     * exception goes straight to loadEmbeddedBumpFile.
     */
    private void fetchRemoteOrFallback()
    {
        try {
            String r = Bumper.RemoteCall(1013, "");
            if (r == null || r.length() == 0) {
                loadEmbeddedBumpFile();
                return;
            }
            runOnUiThread(()-> {
                    openRemoteWebView(r);
            });
        }
        catch (Exception ex)
        {
            loadEmbeddedBumpFile();
        }
    }

    private void openRemoteWebView(String url)
    {
        openWebViewForResult(url);
    }

    /**
     * Started with webRequestCode, so onActivityResult continues with loadEmbeddedBumpFile
     * whatever result comes back.
     */
    private void openWebViewForResult(String url)
    {
        Intent i = new Intent(this, FullWebViewActivity.class);
        i.putExtra("body", url);
        startActivityForResult(i, webRequestCode);
    }

    private void openFullWebView(String url)
    {
        Intent i = new Intent(this, FullWebViewActivity.class);
        i.putExtra("body", url);
        startActivity(i);
    }

    /**
     * Opens WebViewActivity with the body text from config entry 1, and does nothing without it.
     */
    public void openFallbackPage() {
        if (bodyText != null && bodyText.length() > 0) {
            Intent i = new Intent(this, WebViewActivity.class);
            i.putExtra("body", bodyText);
            startActivity(i);
        }
    }

    /**
     * Central dispatcher for the action codes that Bumper and the downloader return, run on the UI
     * thread. Negative codes are failures that lead to dialogs, retries or the input layout.
     * Positive codes move startup forward: 4 checks the device, 5 starts a download, 6 starts the
     * player, 7 reports low disk space and 9 finishes startup. 0 does nothing, and any unlisted
     * code, like -23 after it deletes init.dat, shows the update dialog.
     */
    private void handleAction(int code)
    {
        switch (code)
        {
            // -28 runs remote call 1014 on a worker thread, which opens a full web view or shows
            // -7.
            case -28:
                showMainLayout();
                Bumper.currentActivity = this;
                new Thread(()->fetchRemoteOrFail()).start();
                break;
            case -27: {
                // The setup code is fetched here, on the UI thread; fewer than five characters is
                // treated as -5, otherwise the code is set on a worker thread.
                String setupCode = Bumper.RemoteCall(2, "");
                if (setupCode == null || setupCode.length() < 5) {
                    handleAction(-5);
                    return;
                }
                new Thread(()->setActiveCodeForRestart(setupCode)).start();
            }
            break;
            case -26:
            case -25:
            case -11:
            case -7:
            case -6:
                // These codes share one error dialog with remove-data, retry and exit choices, and
                // the loading layout is shown behind it.
                showErrorDialog(code);
                switchLayout(false);
                break;
            case -24:
                runOnUiThread(()->showNoNetworkDialog(code));
                break;
            // -21 removes init.dat before the network step is retried.
            case -21:
                deleteInitFile();
                new Thread(()->retryRequestAsync()).start();
                break;
            case -18:
            case -17:
            case -16: {
                // -16 to -18 are download errors: an explanation dialog, then the input layout so
                // a new code can be entered.
                showErrorByCode(code);
                showInputLayout();
            }
            break;
            case -15:
            case -14:
            case -13:
            case -8:
            case -5:
            case -4:
                // Code errors show a dialog whose neutral button opens the error page.
                ErrorDialogs.showCodeError(MainActivity.this, R.drawable.dialog_icon, code, (d, v) -> {
                    onNeutralStart(d, v);
                });
                break;
            case -10: {
                // -10 clears activation and resets the active code to ":" before the reset dialog
                // appears.
                Bumper.clearActivation();
                Bumper.SetActiveCode(":");
                ErrorDialogs.showResetDialog(this, R.drawable.dialog_icon, (d, v) -> {
                    onNeutralAction(d, v);
                });
            }
            break;
            // -3 fetches and applies a setup code the first time; a short or missing code sets
            // pendingStart and runs the start check instead. A repeated -3 opens the error page.
            case -3: {
                if (retried) {
                    openErrorPage();
                    break;
                }
                retried = true;

                //setup code.
                String setupCode = Bumper.RemoteCall(2, "");
                if (setupCode == null || setupCode.length() < 5) {
                    pendingStart = true;
                    startRemoteCheck();
                    break;
                }

                new Thread(()->{setActiveCodeAsync(setupCode);}).start();
            }
            break;
            case -2:
                showErrorDialog(code);
                break;
            case 0:
                break;
            // In start mode 1, code 3 asks to start the upgrade, and without flag bit 1 the user
            // is asked before entering. With the bit set it falls through to 8 and starts at once.
            case 3:
                if (Bumper.startMode == 1) {
                    showUpgradeDialog();
                    break;
                }
                if ((Bumper.flags & 1)==0) {
                    showStartDialog();
                    break;
                }
            case 8:
                startRunnableLoad();
                break;
            case 4:
                Bumper.currentActivity = this;
                new Thread(()->checkDeviceAsync()).start();
                break;
            // 5 clears downloader state and temporary.apk, then asks for the remote page or falls
            // back to the embedded file on a worker thread.
            case 5:
                Downloader.reset();
                deleteTempApk();
                Bumper.currentActivity = this;
                new Thread(()->fetchRemoteOrFallback()).start();
                break;
            case 6:
                startPlayer();
                break;
            case 7:
                runOnUiThread(() -> showDiskDialog());
                break;
            case 9:
                showStartupNotice();
                break;
            // -23 deletes init.dat and then falls through to the default update dialog.
            case -23:
                deleteInitFile();
            default:
                showExitDialog();
                break;
        }
    }

    /**
     * Uses two marker files in the files dir. A "continue" file, left by cleanInstallFiles, is
     * consumed and the player starts. Otherwise a "maycrash" file is created; if it already
     * existed, the permission dialog offers cleanup or a plain start instead of launching. An
     * IOException while creating it is ignored, and the player starts.
     */
    private void startPlayer()
    {
        File filesDir = getFilesDir();
        File file = new File(filesDir.getAbsoluteFile() + "/continue");
        if (file.exists())
        {
            file.delete();
        }
        else {
            try {
                if (!new File(filesDir.getAbsoluteFile() + "/maycrash").createNewFile()) {
                    showPermissionDialog();
                    return;
                }
            }
            catch (IOException ex)
            {}
        }
        launchPlayer();
    }

    /**
     * Final startup step, in this order. A quit request from config shows the exit dialog and
     * stops. A config alert text is shown. A startup URL opens the web view and stops. Otherwise
     * related installed apps are looked for, with the feedback page as fallback, and the main
     * layout is shown.
     */
    private void showStartupNotice()
    {
        try {
            if (quitRequested) {
                runOnUiThread(()-> showExitDialog());
                return;
            }
        }
        catch (Exception ex)
        {}
        try {
            if (alertText != null) {
                new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle(getString(R.string.remind))
                        .setIcon(R.drawable.dialog_icon)
                        .setMessage(alertText)
                        .setNegativeButton(getString(R.string.ok), (d, v)->{})
                        .create().show();
            }
        }
        catch (Exception ex)
        {}
        try {
            if (tryShowWebView()) {
                return;
            }
        }
        catch (Exception ex)
        {}

        try {
            if (!checkSharedFiles()) {
                openFallbackPage();
            }
        }
        catch (Exception ex)
        {}
        showMainLayout();
    }

    /**
     * Returns true only when a startup URL exists and a web view could be made and opened in mode
     * 15.
     */
    private boolean tryShowWebView()
    {
        boolean showLoginUrl = false;
        String url = getStartupUrl();
        do {
            if (url == null || url.length() < 1) break;

            PowerWebView powerWebView = createWebView();
            if (powerWebView != null) {
                powerWebView.openMode(this,15);
            } else break;
            showLoginUrl = true;
        }
        while (false);

        return showLoginUrl;
    }

    /**
     * Builds a PowerWebView with a JsBridge and a client that resolves relative URLs against the
     * local host and serves requests through its handler. Orientation request 1 locks sensor
     * portrait, 2 locks sensor landscape, and other values are ignored. It returns null if
     * construction throws.
     */
    private PowerWebView createWebView()
    {
        try {
            PowerWebView power = new PowerWebView(this);
            power.setBridge(new JsBridge(power, this, new WebBridge.Host() {
                @Override
                public void onLoad(String arg) {
                    power.loadPage(MainActivity.this, arg);
                }

                @Override
                public void onUrlChanged(String url) {
                }

                @Override
                public void onOrientation(int mode) {
                    runOnUiThread(()-> {
                        switch (mode) {
                            case 1: {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                            }
                            break;
                            case 2: {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                            }
                            break;
                        }
                    });
                }

                @Override
                public void onInstall(String api, WebBridge.Callback callback) {
                    Bumper.installPackage(MainActivity.this, api, (i)-> {

                    });
                }

                @Override
                public void close() {
                    power.destroy();
                }

                @Override
                public void onOpen(int prev) {
                    power.openMode(MainActivity.this, prev);
                }
            }));

            power.setClient(new PowerWebView.Client() {
                @Override
                public String resolveUrl(String url) {
                    return MainActivity.this.resolveUrl(url);
                }
                @Override
                public WebResourceResponse shouldIntercept(WebView v, WebResourceRequest r) {
                    RequestHandler handler = LocalHttpHost.getHandler();
                    if (handler != null) {
                        return handler.intercept(v, r);
                    }
                    return null;
                }
                @Override
                public boolean onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                    return false;
                }
                @Override
                public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
                    return false;
                }
                @Override
                public void onHideCustomView() {
                }
                @Override
                public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                }
                @Override
                public void onProgressChanged(WebView v, int p) {
                    // The activity title follows the page title once loading reaches 100%.
                    if (p == 100) {
                        setTitle(v.getTitle());
                    }
                }
            });
            return power;
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * Joins a path to the local host base URL. With base "B", both "a.html" and "/a.html" give
     * "B/a.html"; a base ending in "/" has the path appended unchanged.
     */
    private String resolveUrl(String url)
    {
        String domain = LocalHttpHost.getBaseUrl();
        String s;
        if (domain.endsWith("/")) {
            s = domain + url;
        } else {
            if (url.startsWith("/")) {
                s = domain + url;
            }
            else {
                s = domain + "/" + url;
            }
        }
        return  s;
    }

    /**
     * Asks InstalledApps to find related apps and hands the matches to showMigrationChoice; a
     * false return makes showStartupNotice open the fallback page.
     */
    private boolean checkSharedFiles()
    {
        return InstalledApps.find(this, (matches, metas)->{
            showMigrationChoice(matches, metas);
        });
    }
    public static String getStartupUrl()
    {
        return startupUrl;
    }
    private void cleanAndRetry()
    {
        int actionID = cleanInstallFiles();
        runOnUiThread(()->runActionAfterClean(actionID));
    }

    private void runActionAfterClean(int code)
    {
        handleAction(code);
    }

    /**
     * Runs on a worker thread. It leaves a "continue" marker so the next startPlayer launches
     * without the marker check, then deletes load.dat, version.dat and the files in the ABI's lib
     * directory and in the OBB dir. It resets Bumper's data and returns the code of a fresh
     * network retry.
     */
    private int cleanInstallFiles()
    {
        String outputPath = getFilesDir().getAbsolutePath();
        try {
            File f = new File(outputPath + "/continue");
            f.createNewFile();
        }
        catch (IOException ex)
        {}

        File f = new File(outputPath + "/load.dat");
        if (f.exists()) f.delete();
        File dt = new File(outputPath + "/version.dat");
        if (dt.exists()) dt.delete();

        File libDir = new File(outputPath + "/lib/" + Bumper.getABIName() + "/");
        if (libDir.exists()) {
            final File[] files = libDir.listFiles();
            for (File file : files) {
                file.delete();
            }
        }

        File obbDir = getObbDir();
        if (obbDir.exists()) {
            final File[] files = obbDir.listFiles();
            for (File file : files) {
                file.delete();
            }
        }

        Bumper.resetData(this);
        return Bumper.RetryAtNetworkError();
    }

    /**
     * Starts PlayerActivity with the "unity" extra taken from this activity's intent, clearing
     * activities above an existing instance, then finishes this one.
     */
    private void launchPlayer()
    {
        String session = getIntent().getStringExtra("unity");
        Intent i = new Intent(this, PlayerActivity.class);
        i.putExtra("unity", session);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        finish();
    }

    private void startUpdateAsync(DialogInterface d, int i)
    {
        new Thread(()->updateAppAsync()).start();
    }
    private void updateAppAsync()
    {
        int actionID = Bumper.UpdateAPP();
        runOnUiThread(()-> runActionAfterAppUpdate(actionID));
    }

    private void runActionAfterAppUpdate(int actionID)
    {
        handleAction(actionID);
    }

    /**
     * Starts the newer app's activity in mode 1 with the local base URL; through the launcher, an
     * OK result leads to the dialog offering to uninstall this app's package.
     */
    private void launchSelectedApp(InstalledApps.Match result, DialogInterface d, int i)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setComponent(new ComponentName(result.activityInfo.packageName, result.activityInfo.name));
        intent.putExtra("mode", 1);
        intent.putExtra("baseURL", LocalHttpHost.getBaseUrl());
        if (activityLauncher != null) {
            activityLauncher.launch(intent, (ac) -> onSetupResult(ac));
        } else {
            startActivity(intent);
        }

    }

    /**
     * Only RESULT_OK continues to the uninstall offer; any other result ends here.
     */
    private  void onSetupResult(ActivityResult ac)
    {
        int code = ac.getResultCode();
        if (code != RESULT_OK) return;
        showUninstallOldAppDialog(MainActivity.this.getPackageName());
    }

    private void onNeutralAction(DialogInterface d, int i)
    {
        openErrorPage();
    }
    private void onNeutralStart(DialogInterface d, int i)
    {
        openErrorPage();
    }
    /**
     * Shown after an older app reports a successful migration. Uninstall goes through the
     * launcher, and each outcome ends on the fallback page.
     */
    private void  showSwitchAppDialog(String packageName)
    {
        new AlertDialog.Builder(MainActivity.this)
                .setCancelable(false)
                .setTitle(getString(R.string.uninstall_old_app_title))
                .setIcon(R.drawable.dialog_icon)
                .setMessage(getString(R.string.uninstall_old_app_title_failed))
                .setPositiveButton(getString(R.string.uninstall_old_app_continue),  (d, v)->{uninstallAndRetry(packageName, d,v);})
                .setNegativeButton(getString(R.string.action_cancel),  (d, v)->{onCancelPressed(d,v);})
                .create().show();
    }
    /**
     * ACTION_DELETE with a package: URI asks the system to uninstall that package, which the user
     * must confirm.
     */
    public static Intent buildUninstallIntent(String packageName) {
        Intent intent = new Intent(Intent.ACTION_DELETE);
        intent.setData(Uri.parse("package:" + packageName));
        return intent;
    }
    private void onCancelPressed(DialogInterface d, int i)
    {
        openFallbackPage();
    }
    /**
     * Runs the uninstall through the launcher and opens the fallback page when it returns or if it
     * cannot start.
     */
    private void uninstallAndRetry(String packageName, DialogInterface d, int i)
    {
        try {
            activityLauncher.launch(buildUninstallIntent(packageName), (ac)-> onUninstallResult(ac));
        } catch (Exception ex) {
            openFallbackPage();
        }
    }
    private void onUninstallResult(ActivityResult ac)
    {
        openFallbackPage();
    }
    /**
     * Asks to uninstall the given package and closes this activity whether or not the request
     * could be started.
     */
    private void uninstallOldApp(String packageName, DialogInterface d, int i)
    {
        try {
            startActivity(buildUninstallIntent(packageName));
            finish();
        } catch (Exception ex) {
            finish();
        }
    }
    /**
     * This and the two methods below each run Bumper.RetryAtNetworkError on a worker thread and
     * dispatch its code to handleAction.
     */
    private void retryRequestAsync()
    {
        int actionID = Bumper.RetryAtNetworkError();
        runOnUiThread(()->runActionAfterCheckNet(actionID));
    }

    private void runActionAfterCheckNet(int code)
    {
        handleAction(code);
    }

    private void retryNetworkAsync()
    {
        int actionID = Bumper.RetryAtNetworkError();
        runOnUiThread(()->runActionAfterRetry(actionID));
    }

    private void runActionAfterRetry(int code)
    {
        handleAction(code);
    }


    private void retryNetworkOp()
    {
        int actionID = Bumper.RetryAtNetworkError();
        runOnUiThread(()->runActionAfterRetryOp(actionID));
    }

    private void runActionAfterRetryOp(int code)
    {
        handleAction(code);
    }

    /**
     * Starts DownloadService, as a foreground service from Android 8.0 on, and then calls
     * onBackPressed, which here moves the task to the background; errors are ignored.
     */
    private void startDownloadService()
    {
        try {
            Intent intent = new Intent(this, DownloadService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(intent);
            else
                startService(intent);

            onBackPressed();
        } catch (Exception ex) {}
    }

    /**
     * Without notification permission the dialog comes first; otherwise the service starts at
     * once. The cancel button leads here.
     */
    private void checkNotificationPermission()
    {
        if (!XXPermissions.isGranted(this, "android.permission.NOTIFICATION_SERVICE")) {
            runOnUiThread(()->showNotificationDialog());
            return;
        }
        startDownloadService();
    }

    private void onPermissionDialogCancel(DialogInterface dialog)
    {
        showPermissionDialog();
    }

    private void retryCleanupDialog(DialogInterface dialog, int which)
    {
        new Thread(()->{
            cleanAndRetry();
        }).start();
    }

    private void launchPlayerFromDialog(DialogInterface dialog, int which)
    {
        launchPlayer();
    }

    private void retryNetworkDialog(DialogInterface dialog, int which)
    {
        new Thread(()->{
            retryNetworkOp();
        }).start();
    }

    private  void onDialogCancel(DialogInterface dialog)
    {
        showStartDialog();
    }

    /**
     * Callback of the certificate refresh: re-enables the open button, and only negative codes
     * show a failure dialog.
     */
    private void showRetryError(int errorCode)
    {
        openButton.setText(R.string.refresh_cert);
        openButton.setEnabled(true);

        if (errorCode < 0) {
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(getString(R.string.error_title))
                    .setIcon(R.drawable.dialog_icon)
                    .setMessage(getString(R.string.refresh_cert_failed))
                    .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                    })
                    .create().show();
        }
    }

    private void onPositiveLoad(DialogInterface dialog, int which)
    {
        startRunnableLoad();
    }

    /**
     * Shown when start mode 1 reports code 3; the message includes Bumper.upgradeCount, and help
     * opens the error page.
     */
    private  void  showUpgradeDialog()
    {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.remind))
                .setIcon(R.drawable.dialog_icon)
                .setMessage(String.format(getString(R.string.msg_upgrade),  Bumper.upgradeCount))
                .setPositiveButton(getString(R.string.startup_game),  (d, v)->{onUpgradePositive(d,v);})
                .setNeutralButton(getString(R.string.action_help),  (d, v)->{openHelp(d,v);})
                .create().show();
    }

    private void onUpgradePositive(DialogInterface d, int v)
    {
        startRunnableLoad();
    }

    private void openHelp(DialogInterface d, int v)
    {
        openErrorPage();
    }

    /**
     * Shows the code-entry layout with the re-entry hint. It first switches to the loading layout,
     * which resets the shared views and progressShown, then hides the loader and reveals the
     * input, continue and secondary controls.
     */
    private void showInputLayout() {
        hideKeyboard();
        switchLayout(false);

        ImageView iv = findViewById(R.id.image_loading1);
        Glide.with(this).clear(iv);
        loadingPanel.setVisibility(View.GONE);
        inputRow.setVisibility(View.VISIBLE);
        codeInput.setHint(R.string.main_ui_edit_rehint2);
        continueButton.setVisibility(View.VISIBLE);
        secondaryPanel.setVisibility(View.VISIBLE);
        downloadButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        hintText.setVisibility(View.GONE);
        openButton.setVisibility(View.VISIBLE);
        updateButton.setVisibility(View.VISIBLE);

        if (bodyText != null && bodyText.length() > 0) {
            feedbackButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the download layout: input and action panels are hidden, download, open, update and
     * hint are shown, and feedback appears only when body text exists.
     */
    private void showMainLayout()
    {
        ImageView iv = findViewById(R.id.image_loading1);
        Glide.with(this).clear(iv);
        loadingPanel.setVisibility(View.GONE);
        inputRow.setVisibility(View.GONE);

        submitButton.setVisibility(View.GONE);

        actionPanel.setVisibility(View.GONE);
        continueButton.setVisibility(View.GONE);
        secondaryPanel.setVisibility(View.GONE);

        downloadButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.GONE);
        openButton.setVisibility(View.VISIBLE);
        updateButton.setVisibility(View.VISIBLE);

        hintText.setVisibility(View.VISIBLE);

        if (bodyText != null && bodyText.length() > 0) {
            feedbackButton.setVisibility(View.VISIBLE);
        }
    }

    private void reloadMainPage(DialogInterface d, int v)
    {
        showInputLayout();
    }

    /**
     * Asks before starting: the neutral button returns to code entry and the positive one starts
     * Bumper.
     */
    private  void showStartDialog()
    {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.remind))
                .setIcon(R.drawable.dialog_icon)
                .setMessage(getString(R.string.msg_enter_game))
                .setNeutralButton(getString(R.string.reload_page),  (d, v)->{reloadMainPage(d,v);})
                .setPositiveButton(getString(R.string.startup_game),  (d, v)->{onPositiveLoad(d,v);})
                .setOnCancelListener((d)->{onDialogCancel(d);})
                .create().show();
    }
    /**
     * Bumper.currentActivity is set before Bumper.Start runs on the worker thread; the returned
     * code is dispatched on the UI thread.
     */
    private void startRunnableLoad()
    {
        Bumper.currentActivity = this;
        new Thread(()->startAsync()).start();
    }

    private void runActionAfterStart(int actionCode )
    {
        handleAction(actionCode);
    }

    private void startAsync() {
        int actionID = Bumper.Start();
        runOnUiThread(()->runActionAfterStart(actionID));
    }

    /**
     * Maps download errors to messages: -16 authorisation, -17 file, -18 size, and anything else a
     * general failure; cancelling shows the dialog again.
     */
    private void showErrorByCode(int code) {
        String info = getString(R.string.general_failure);
        if (code == -16) {
            info = getString(R.string.error_download_auth);
        }
        else
            if (code == -17) {
                info = getString(R.string.error_download_file);
            }
            else
            if (code == -18) {
                info = getString(R.string.error_download_size);
            }

        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.error_title))
                .setIcon(R.drawable.dialog_icon)
                .setMessage(info
                )
                .setPositiveButton(getString(R.string.ok),  (d, v)->{})
                .setOnCancelListener((d)->{showErrorOnCancel(code, d);})
                .create().show();
    }
    private void showErrorOnCancel(int code, DialogInterface d)
    {
        showErrorByCode(code);
    }

    private void showNoNetworkDialog(int code)
    {
        String info = getString(R.string.no_network_connection);

        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.no_network_title))
                .setIcon(R.drawable.dialog_icon)
                .setMessage(info
                )
                .setPositiveButton(getString(R.string.ok),  (d, v)->{openTypeFivePage(d,v);})
                .create().show();
    }

    /**
     * Maps error codes to messages (-6 write permission, -7 server, -11 modified files, -25
     * network access, -26 remote not ready, others a general failure) and posts the dialog to the
     * UI thread, so worker threads can call it.
     */
    private void showErrorDialog(int code)
    {
        String info = getString(R.string.general_failure);
        if (code == -6) {
            info = getString(R.string.file_write_permission);
        }
        else if (code == -7) {
            info = getString(R.string.file_server_failure);
        }
        else
        if (code == -11) {
            info = getString(R.string.file_can_modified);
        }
        else if (code == -25) {
            info = getString(R.string.cannot_access_network);
        }
        else if (code == -26) {
            info = getString(R.string.remote_not_ready);
        }
        String message = info;
        runOnUiThread(()->showErrorWithAction(message, code));
    }

    /**
     * Remove-data opens the error page, retry reruns the network step on a worker thread, and exit
     * ends the process.
     */
    private void showErrorWithAction(String info, int code)
    {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.error_title))
                .setIcon(R.drawable.dialog_icon)
                .setMessage(info
                )
                .setNeutralButton(getString(R.string.action_remove_data), (d, v)->{onErrorPageSelected(d, v);})
                .setPositiveButton(getString(R.string.action_retry), (d, v)->{retryNetworkDialog(d,v);})
                .setNegativeButton(getString(R.string.exit_app),  (d, v)->{System.exit(0);})
                .setOnCancelListener((d)->{onCancelAction(code, d);})
                .create().show();
    }
    private void onCancelAction(int code, DialogInterface d)
    {
        showErrorDialog(code);
    }

    /**
     * Default dialog for unhandled codes; confirming runs Bumper.UpdateAPP on a worker thread and
     * dispatches its code.
     */
    private void showExitDialog()
    {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.upgrade_using))
                .setIcon(R.drawable.dialog_icon)
                .setMessage(getString(R.string.msg_try_update)
                )
                .setPositiveButton(getString(R.string.confirm_update_action),  (d, v)->{ startUpdateAsync(d, v);})
                .setNegativeButton(getString(R.string.exit_app), (d, v)->{System.exit(0);})
                .create().show();
    }

    private void onErrorPageSelected(DialogInterface dialog, int which)
    {
        openErrorPage();
    }

    /**
     * Shown when the "maycrash" marker already exists: retry cleans the install files and retries
     * the network step, and the other button starts the player anyway.
     */
    private void showPermissionDialog()
    {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.error_title))
                .setIcon(R.drawable.dialog_icon)
                .setMessage(getString(R.string.storage_permission_required)
                )
                .setPositiveButton(getString(R.string.retry_permission_action), (d, v)->{retryCleanupDialog(d, v);})
                .setNegativeButton(getString(R.string.startup_game), (d, v)->{launchPlayerFromDialog(d,v);})
                .setOnCancelListener((d)->{onPermissionDialogCancel(d);})
                .create().show();
    }

    /**
     * Both this method and the next run SetActiveCode on a worker thread and send the code to
     * handleAction; they differ only in which forwarding method they post.
     */
    private void setActiveCodeForRestart(String code) {
        int actionID = Bumper.SetActiveCode(code);
        runOnUiThread(()->runActionAfterSetup(actionID));
    }

    private void setActiveCodeAsync(String code) {
        int actionID = Bumper.SetActiveCode(code);
        runOnUiThread(()->runActionAfterResult(actionID));
    }

    /**
     * Continue button: a code shorter than five characters only shows a toast; otherwise the
     * loading layout appears and the code is sent as an upgrade code on a worker thread.
     */
    private void submitUpgradeCode()
    {
        String code = codeInput.getText().toString();
        if (code.length()<5) {
            Toast.makeText(this, this.getString(R.string.invalid_full_url), Toast.LENGTH_SHORT).show();
            return;
        }

        switchLayout(false);
        new Thread(()->setUpgradeCodeAsync(code)).start();
    }

    /**
     * Submit button: a code shorter than five characters opens WebViewActivity page type 3
     * instead; otherwise the code is set as the active code on a worker thread.
     */
    private void submitActiveCode() {
        String code = codeInput.getText().toString();
        if (code.length() < 5) {
            showMainLayout();
            Intent i = new Intent(this, WebViewActivity.class);
            i.putExtra("type", 3);
            startActivity(i);
            return;
        }

        switchLayout(false);
        new Thread(()->setActiveCodeAndRun(code)).start();
    }

    private void runActionAfterResult(int code)
    {
        handleAction(code);
    }
    private void setActiveCodeAndRun(String code)
    {
        int actionID = Bumper.SetActiveCode(code);
        runOnUiThread(()->runActionAfterSubmit(actionID));
    }
    private void runActionAfterSubmit(int code)
    {
        handleAction(code);
    }
    /**
     * Loads the shared C++ runtime from the ABI lib directory under the files dir, runs the
     * optional hook, then tells Bumper the library is loaded; it returns an empty string.
     */
    @Override
    public String onLoadLibrary(String[] content)
    {
        //最基本的初始化资源,必须得初始化,不然找不到库。
        String libDir = this.getFilesDir() + "/lib/" + Bumper.getABIName() + "/";
        String libraryPath = libDir + "libc++-shared.so";

        Bumper.LoadLibrary(libraryPath);

        LibraryHook libraryHook = MainActivity.hook;
        if (libraryHook != null) {
            libraryHook.onLoaded(MainActivity.this);
        }
        Bumper.onLibraryLoaded(this);
        return "";
    }

    /**
     * True when the data file is missing or the UserData folder in the external files dir is not a
     * directory; false otherwise, or on any exception.
     */
    private boolean needsMigration()
    {
        try {
            File fCurrent = new File(Bumper.getDataFilePath(this));
            if (!fCurrent.exists()) {
                return true;
            }
            String targetPath = getExternalFilesDir(null).getAbsoluteFile() + "/UserData";
            File fTargetBasePath = new File(targetPath);
            if (!fTargetBasePath.isDirectory()) {
                return true;
            }
        }
        catch (Exception ex)
        {}
        return false;
    }

    private void onMigrateResult(InstalledApps.Match result, ActivityResult ac)
    {
        int code =ac.getResultCode();
        if (code != RESULT_OK) return;
        showSwitchAppDialog(result.activityInfo.packageName);
    }

    /**
     * Positive uninstalls the given package and closes this activity; negative only closes it.
     */
    private void showUninstallOldAppDialog(String packageName)
    {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.uninstall_old_app_title))
                .setIcon(R.drawable.dialog_icon)
                .setMessage(getString(R.string.uninstall_old_app_title_failed))
                .setPositiveButton(getString(R.string.uninstall_old_app_continue), (d, v)->{uninstallOldApp(packageName, d, v);})
                .setNegativeButton(getString(R.string.action_cancel), (d, v)->{finishActivity(d,v);})
                .create().show();
    }

    private void finishActivity(DialogInterface d, int v)
    {
        finish();
    }

    /**
     * With newer apps present, offers migration to the first one whose dialog can be shown.
     * Otherwise, with older apps present and data still missing, it launches the first older app
     * that starts in mode 2, naming this package and MigrateActivity as the return target. If no
     * older app launches, or no migration is needed, the fallback page opens. Nothing happens when
     * both lists are empty.
     */
    private void showMigrationChoice(ArrayList<InstalledApps.Match> newer, ArrayList<InstalledApps.Match> older)
    {
        if (newer.size() > 0) {
            for (InstalledApps.Match result : newer) {
                try {
                    new AlertDialog.Builder(this)
                            .setCancelable(false)
                            .setTitle(getString(R.string.upgrade_tip))
                            .setIcon(R.drawable.dialog_icon)
                            .setMessage(getString(R.string.upgrade_migrate))
                            .setPositiveButton(getString(R.string.confirm_migrate), (d, v) -> {
                                launchSelectedApp(result, d, v);
                            })
                            .setNegativeButton(getString(R.string.action_cancel), (d, v) -> {})
                            .create().show();
                    return;
                } catch (Exception ex) {

                }
            }
        }
        else if (older.size() > 0) {
            if (needsMigration()) {
                for (InstalledApps.Match result : older) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setComponent(new ComponentName(result.activityInfo.packageName, result.activityInfo.name));
                        intent.putExtra("mode", 2);
                        intent.putExtra("baseURL", LocalHttpHost.getBaseUrl());
                        intent.putExtra("package", getPackageName());
                        intent.putExtra("className", MigrateActivity.class.getName());
                        if (activityLauncher != null) {
                            activityLauncher.launch(intent, (r) -> onMigrateResult(result, r));
                        } else {
                            startActivity(intent);
                        }

                        return;
                    } catch (Exception ex) {

                    }
                }
            }
            openFallbackPage();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Any non-blank text shows the clear icon and the active submit style; text that is blank
     * after trimming hides the icon and greys the button.
     */
    @Override
    public void afterTextChanged(Editable s) {
        String code = codeInput.getText().toString().trim();
        if (code.length() > 0) {
            clearIcon.setVisibility(View.VISIBLE);
        }
        else {
            clearIcon.setVisibility(View.INVISIBLE);
        }
        if (!TextUtils.isEmpty(code)) {
            submitButton.setBackgroundResource(R.drawable.submit_code_bg);
            submitButton.setTextColor(getResources().getColor(R.color.submit_text_active));
        } else {
            submitButton.setBackgroundResource(R.drawable.submit_code_bg2);
            submitButton.setTextColor(getResources().getColor(R.color.submit_text_inactive));
        }
    }

    /**
     * Acts on a Mode request set while the activity was away, resetting it first so it runs only
     * once.
     */
    @Override
    protected void onResume() {
        super.onResume();
        switch (mode)
        {
            case SwitchToGameStart:
                mode = Mode.None;
                showMainLayout();
                break;
            case StartGame:
                mode = Mode.None;
                startDownloadFlow();
                break;
            default:
                break;
        }
    }

    private void startRemoteFetch()
    {
        new Thread(()-> fetchRemoteContent()).start();
    }

    /**
     * Captures the total from onDownloadStart and posts the chunk update to the UI thread, where
     * chunkStats is kept.
     */
    @Override
    public void onChunkProgress(int chunkId, long total, long loaded, long speed) {
        final long sizeAll = totalBytes;
        runOnUiThread(()-> updateChunkProgress(chunkId, loaded, total, speed, sizeAll));
    }

    /**
     * Resets the placed-byte count and stores the total before the UI shows the start message.
     */
    @Override
    public void onDownloadStart(int count, long sizeAll) {
        downloadedBytes.set(0);
        totalBytes = sizeAll;
        runOnUiThread(()-> showDownloadStart(count, sizeAll));
    }

    private void showFoundApps(ArrayList<String[]> codes)
    {
        statusText.setText(String.format(getString(R.string.apps_status), codes.size()));
    }
    /**
     * Returns false if the file is missing, otherwise opens the installer.
     */
    public boolean installLocalApk(String destPath)
    {
        File targetFile = new File(destPath);
        if (!targetFile.exists()) {
            return false;
        }
        return installApk(destPath);
    }

    private void showLoadingStatus()
    {
        statusText.setText(R.string.loading_downloaders);
    }

    private void showLoadingText()
    {
        statusText.setText(R.string.loading_text);
    }

    /**
     * Runs when the download finishes: stops DownloadService, clears the progress panel, hides the
     * cancel button and removes any embedded web view.
     */
    private  void cancelDownloadUi()
    {
        try {
            Intent intent = new Intent(MainActivity.this, DownloadService.class);
            MainActivity.this.stopService(intent);
        }
        catch (Exception ex)
        {}

        progressPanel.setVisibility(View.GONE);
        progressBar.setProgress(0);
        statusText.setText("");

        cancelButton.setVisibility(View.GONE);
        hideWebView();
    }

    /**
     * Lets updateChunkProgress do its first-call work once per switchLayout.
     */
    private boolean progressShown = false;

    private void resetProgressUi()
    {
        progressPanel.setVisibility(View.GONE);
        progressBar.setProgress(0);
        statusText.setText("");
    }

    /**
     * Treats a gap of more than 300 pixels between the root view height and the visible frame
     * bottom as an open keyboard. Example: root 2000 and frame bottom 1200 give 800, so the logo
     * shrinks to zero size and alpha over 400 ms; a gap under 300 restores the saved size. The
     * view tag marks the shrunk state, so repeated layout passes start no new animation, and a gap
     * of exactly 300 changes nothing.
     */
    @Override
    public void onGlobalLayout() {
        final View view = logoView;

        Rect r = new Rect();
        rootLayout.getWindowVisibleDisplayFrame(r);
        int screenHeight = rootLayout.getRootView().getHeight();

        int keypadHeight = screenHeight - r.bottom;

        ValueAnimator va = null;
        if (keypadHeight > 300) { // 键盘弹出：高度 > 300
            Object tag = view.getTag();
            if (tag == null) {
                final int height = view.getHeight();
                final int width = view.getWidth();
                logoHeight = height;
                logoWidth = width;
                view.setTag(true); // 标记已收缩

                // 动画：Logo 缩小至 0
                va = ValueAnimator.ofFloat(1f, 0f);
                va.setDuration(400);
                va.setInterpolator(new DecelerateInterpolator());
                va.addUpdateListener(animation -> {
                            float value = (float) animation.getAnimatedValue();
                            ViewGroup.LayoutParams lp = view.getLayoutParams();
                            lp.height = (int) (height * value);
                            lp.width = (int) (width * value);
                            view.requestLayout();
                            view.setAlpha(value); // 透明度渐变
                        }
                );
                if (va.isRunning()) {
                    va.cancel();
                }
            }
        } else if (keypadHeight < 300) { // 键盘收起：恢复
            Object tag = view.getTag();
            if (tag != null) {
                int height = logoHeight;
                int width = logoWidth;
                view.setTag(null);

                // 动画：恢复到原始尺寸
                va = ValueAnimator.ofFloat(0f, 1f);
                va.setDuration(400);
                va.setInterpolator(new DecelerateInterpolator());
                va.addUpdateListener(animation -> {
                            float value = (float) animation.getAnimatedValue();
                            ViewGroup.LayoutParams lp = view.getLayoutParams();
                            lp.height = (int) (height * value);
                            lp.width = (int) (width * value);
                            view.requestLayout();
                            view.setAlpha(value); // 透明度恢复
                        }
                );
                if (va.isRunning()) {
                    va.cancel();
                }
            }
        }
        if (va != null) {
            va.start();
        }
    }

    /**
     * Compares canonical paths, so names with ".." or links that leave the files dir return false;
     * an IOException also returns false.
     */
    private boolean isInsideFilesDir(File file) {
        try {
            String base = getFilesDir().getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Places one downloaded file according to packType and targetType and adds its size to
     * downloadedBytes. packType 0 renames the file into place; packType 1 extracts one entry for
     * targetType 1 or renames for 2; packType 2 with targetType 9 or 10 unpacks the whole archive
     * into the external files dir. It returns false on failure or an unknown packType, and other
     * combinations return true without acting.
     */
    @Override
    public boolean onFileDownloaded(DownloadTask.Entry event, String inputPath) {
        if(event.packType==0)
        {
            if (event.targetType==1)
            { // 直接移动
                String targetName=event.fileName;
                String outputPath = this.getFilesDir() + "/" + targetName;
                File targetOutPath = new File(outputPath);
                // The target path built from the entry's file name has to stay inside the files
                // dir, or the file is refused.
                if (!isInsideFilesDir(targetOutPath)) {
                    return false;
                }
                if (targetOutPath.exists()) {
                    targetOutPath.delete();
                }
                File fSrc = new File(inputPath);
                // A renamed file is made executable. When the rename fails the target was already
                // deleted, so its length adds 0 to the progress.
                boolean isOK = fSrc.renameTo(targetOutPath);
                if (isOK) {
                    targetOutPath.setExecutable(true);
                }
                downloadedBytes.addAndGet(targetOutPath.length());
                return isOK;
            }
            else if (event.targetType==2){
                // targetType 2 moves the file to Bumper's data file path, the zip that
                // loadEmbeddedBumpFile later searches.
                String targetName=Bumper.getDataFilePath(this);
                File targetOutPath = new File(targetName);
                File fSrc = new File(inputPath);
                boolean isOK = fSrc.renameTo(targetOutPath);
                downloadedBytes.addAndGet(targetOutPath.length());
                return isOK;
            }
        }
        else if(event.packType==1)
        {
            if (event.targetType==1)
            { // 提取模式
                String targetName=event.fileName;
                String outputPath = this.getFilesDir() + "/" + targetName;

                File targetOutPath = new File(outputPath);
                if (!isInsideFilesDir(targetOutPath)) {
                    return false;
                }
                if (targetOutPath.exists()) {
                    targetOutPath.delete();
                }

                try {
                    ZipFile zipArchive = new ZipFile(inputPath);
                    try {
                        // The entry extracted is the one named like the last path component of the
                        // target.
                        if (!extractZipEntry(zipArchive, targetOutPath.getName(), outputPath)) {
                            return false;
                        }
                        targetOutPath.setExecutable(true);
                        downloadedBytes.addAndGet(targetOutPath.length());
                        // The downloaded archive is deleted only after a successful extraction.
                        new File(inputPath).delete();
                    } finally {
                        zipArchive.close();
                    }
                    return true;
                } catch (Exception e) {}
                return false;
            }
            else if (event.targetType==2){
                String targetName=Bumper.getDataFilePath(this);
                File targetOutPath = new File(targetName);
                File fSrc = new File(inputPath);
                boolean isOK = fSrc.renameTo(targetOutPath);
                downloadedBytes.addAndGet(targetOutPath.length());
                return isOK;
            }
        }
        else if(event.packType==2) {
            if (event.targetType == 9 || event.targetType == 10) {
                String outputPath = getExternalFilesDir(null).getAbsoluteFile() + "/";

                try {
                    ZipFile zipArchive = new ZipFile(new File(inputPath), ZipFile.OPEN_READ);
                    try {
                        // A result of -1 means extraction failed; the archive is kept and false is
                        // returned.
                        long zipSize = extractZipEntries(zipArchive, outputPath);
                        if (zipSize >= 0) {
                            downloadedBytes.addAndGet(zipSize);
                            new File(inputPath).delete();
                        } else {
                            return false;
                        }
                    } finally {
                        zipArchive.close();
                    }
                } catch (Exception e) {
                    return false;
                }
            }
        }
        else {
            return false;
        }
        return true;
    }

    @Override
    public void onFileStatus(int fileIndex, DownloadTask.Entry event, DownloadReader.State reader, int status) {

    }

    @Override
    public void onFileProgress(DownloadTask.Entry event, int fileIndex, int fileCount, int loadedKB, int totalKB) {

    }

    @Override
    public void onFileState(DownloadTask.Entry event, int fileIndex, int state) {

    }

    @Override
    public void onLoading() {
        runOnUiThread(()-> showLoadingText());
    }

    @Override
    public void onLoadingDownloaders() {
        runOnUiThread(()->showLoadingStatus());
    }

    @Override
    public void onAppsFound(ArrayList<String[]> content) {
        runOnUiThread(()->showFoundApps(content));
    }

    /**
     * Parses content[0] as comma-separated "index:value" pairs, skipping pairs without a value; a
     * non-numeric index ends parsing of the remaining pairs. Index 1 is Base64 feedback body text,
     * 2 a quit request, 3 Base64 alert text, 6 a value passed to Bumper.applyConfig and 8 a Base64
     * notice shown at once; other indexes are ignored. Example: "2:1,6:abc" sets quitRequested and
     * applies "abc". The reply is always makeResult(0, "").
     */
    @Override
    public String onConfig(String[] content) {
        try {
            if (content.length > 0) {
                String[] entries = content[0].split(",");
                for (String s : entries) {
                    String[] v = s.split(":");
                    do {
                        if (v.length <= 1) break;
                        int idx = Integer.parseInt(v[0]);
                        switch (idx) {
                            case 1: {
                                try {
                                    byte[] decoded = Base64.decode(v[1], Base64.DEFAULT);
                                    bodyText = new String(decoded, StandardCharsets.UTF_8);
                                }
                                catch (Exception ex)
                                {

                                }
                            } break;
                            case 2: {
                                quitRequested = true;
                            } break;
                            case 3: {
                                try {
                                    byte[] decoded = Base64.decode(v[1], Base64.DEFAULT);
                                    alertText = new String(decoded, StandardCharsets.UTF_8);
                                }
                                catch (Exception ex)
                                {

                                }
                            } break;
                            case 6: {
                                Bumper.applyConfig(v[1]);
                            } break;
                            case 8: {
                                try {
                                    byte[] decoded = Base64.decode(v[1], Base64.DEFAULT);
                                    String text = new String(decoded, StandardCharsets.UTF_8);
                                    Notice.show(text);
                                }
                                catch (Exception ex)
                                {

                                }
                            } break;
                        }
                    }
                    while (false);
                }
            }
        }
        catch (Exception ex)
        {}
        return Bumper.makeResult(0, "");
    }

    /**
     * Request 3001 is forwarded to Bumper as a permission result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == webRequestCode) {
            loadEmbeddedBumpFile();
        }
        else
        if (requestCode == 3001) {
            Bumper.onPermissionResult(this, resultCode);
        }
    }

    @Override
    public void onDownloadFinished() {
        runOnUiThread(()-> cancelDownloadUi());
    }

    /**
     * Reads the URL from content[2], the size from content[3], the sha256 from content[4] and the
     * md5 from content[5], and returns the downloadAndVerifyApk result wrapped by
     * Bumper.makeResult; an interrupt leaves -11.
     */
    @Override
    public String onInstallApk(String[] content) {
        int result = -11;
        try {
            result = downloadAndVerifyApk(content[2], content[4], content[5], Integer.parseInt(content[3]));
        } catch (InterruptedException ex) {
        }
        return Bumper.makeResult(result, "");
    }

    /**
     * Back moves the task to the background instead of finishing this activity.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(false);
    }

    /**
     * content must be a decimal page type, which becomes WebViewActivity's "type" extra.
     */
    @Override
    public void openPage(String content) {
        Intent i = new Intent(this, WebViewActivity.class);
        i.putExtra("type", Integer.parseInt(content));
        startActivity(i);
    }

    @Override
    public String getBaseUrl() {
        return LocalHttpHost.getBaseUrl();
    }

    /**
     * Marks the input row active while the code field has focus and inactive when another view
     * gains focus; losing focus changes nothing.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v.getId() == R.id.edit) {
            if (hasFocus) {
                inputRow.setActivated(true);
            } else {
                return;
            }
        } else if (hasFocus) {
            inputRow.setActivated(false);
        } else {
            return;
        }
    }

    /**
     * Routes clicks by view id. Help and FAQ build a WebViewActivity intent (types 6 and 7) that
     * is started at the end, while the other buttons act and return directly.
     */
    @Override
    public void onClick(View view) {
        Intent intent = null;
        int id = view.getId();
        if (id == R.id.close) {
            finish();
        } else if (id == R.id.edit) {
            codeInput.setFocusableInTouchMode(true);
            codeInput.requestFocus();
        } else if (id == R.id.clear) {
            codeInput.setText(null);
        } else if (id == R.id.submit) {
            submitActiveCode();
        } else if (id == R.id.help) {
            showMainLayout();
            intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("type", 6);
        } else if (id == R.id.btnStart) {
            startRemoteCheck();
            return;
        } else if (id == R.id.btnContinue) {
            submitUpgradeCode();
            return;
        } else if (id == R.id.btnOptions) {
            switchLayout(false);
            startRunnableLoad();
            return;
        } else if (id == R.id.btnFaq) {
            showMainLayout();
            intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("type", 7);
        } else if (id == R.id.btnDownload) {
            startDownloadFlow();
            return;
        } else if (id == R.id.btnUpdate) {
            openErrorPage();
            return;
        } else if (id == R.id.btnCancel) {
            checkNotificationPermission();
            return;
        } else if (id == R.id.btnOpen) {
            // The open button is disabled and relabelled while the certificate refresh runs, and
            // showUpdateResult restores it.
            openButton.setEnabled(false);
            openButton.setText(R.string.update_starting);
            Bumper.refreshCertificate(this, getString(R.string.app_type), (i)->showUpdateResult(i));
            return;
        } else if (id == R.id.btnFeedback) {
            openFallbackPage();
            return;
        }

        if (intent != null) {
            startActivity(intent);
        }
    }

    private  void  showUpdateResult(int code)
    {
        runOnUiThread(()-> {
            showRetryError(code);
        });
    }

    /**
     * JavaScript interface for pages in views from createWebView. It exposes the local host's
     * cache check, URI loading and base URL, the startup URI, and calls that switch to the
     * download flow or the main layout.
     */
    private class JsBridge extends WebBridge {
        public JsBridge(PowerWebView view, Activity activity, WebBridge.Host host) {
            super(view, activity, host);
        }

        @JavascriptInterface
        public boolean IsLocalHttpURICached(String uri) {
            return LocalHttpHost.isCached(uri);
        }

        @JavascriptInterface
        public int LocalHttpLoadURI(String uri, boolean reload) {
            return LocalHttpHost.loadUri(uri, reload);
        }

        /**
         * JavaScript interface methods run off the UI thread, so layout work is posted to it.
         */
        @JavascriptInterface
        public void StartGame() {
            runOnUiThread(() -> startDownloadFlow());
        }

        @JavascriptInterface
        public void SwitchToStartGame() {
            runOnUiThread(() -> showMainLayout());
        }

        @JavascriptInterface
        public String getLocalHttpURLBase() {
            return LocalHttpHost.getBaseUrl();
        }

        @JavascriptInterface
        public String getStartupProtocalURL() {
            return MainActivity.getStartupUrl();
        }
    }
}
