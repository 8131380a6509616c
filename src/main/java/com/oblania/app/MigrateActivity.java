/*
 * Moves a player's user data from one installation to another through a chain of activities
 * started for results. A mode 1 request makes this copy ask its caller for a mode 2 answer. That
 * answer zips the external UserData folder into the download dir and sends it back through a
 * FileProvider read grant, where it lands in the unpacking branch. Each step finishes with the
 * result of the step it started, so the outcome passes back along the chain to the first caller.
 */
package com.oblania.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import com.xway.app.Bumper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

// Answers another installation of this game (MainActivity's migration):
// mode 2 (package, className): zips this installation's user data and starts that activity with it;
// mode 1: asks the calling installation for its data in the mode 2 form;
// else started with user data, a zip readable at the intent's data URI: unpacks it into UserData.
// Requests hand their answer's result back.
public class MigrateActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no "mode" extra the value is 0, which selects the unpacking branch below.
        int mode = getIntent().getIntExtra("mode", 0);
        if (mode != 0) {
            try {
                Intent intent;
                if (mode == 1) {
                    // Aims only at the package that started this activity; Android reports that
                    // package only for a start made for a result.
                    intent = new Intent(InstalledApps.ACTION_MIGRATE).setPackage(getCallingPackage());
                    intent.putExtra("mode", 2);
                    intent.putExtra("package", getPackageName());
                    intent.putExtra("className", MigrateActivity.class.getName());
                } else {
                    intent = new Intent(Intent.ACTION_VIEW);
                    // Both extras come from a mode 1 request; if either is absent, the
                    // ComponentName constructor throws and the catch answers RESULT_CANCELED.
                    intent.setComponent(new ComponentName(getIntent().getStringExtra("package"), getIntent().getStringExtra("className")));
                    // The zip is written here, on the main thread, before the intent goes out;
                    // getUriForFile throws if the provider's configured paths don't cover its
                    // folder, and the catch then cancels.
                    intent.setData(FileProvider.getUriForFile(this, getPackageName() + ".FileProvider", zipUserData()));
                    // Lets the receiving activity open just this one URI, which it needs in order
                    // to read the zip.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                // The mode also serves as the request code; onActivityResult ignores the code and
                // forwards only the result.
                startActivityForResult(intent, mode);
            } catch (Exception ex) {
                setResult(RESULT_CANCELED);
                finish();
            }
            return;
        }
        int count = 0;
        Uri uri = getIntent().getData();
        // Any failure while opening or reading the stream falls to the catch below, which reports
        // RESULT_CANCELED.
        try (InputStream in = getContentResolver().openInputStream(uri); ZipInputStream zip = new ZipInputStream(in)) {
            File root = new File(getExternalFilesDir(null), "UserData");
            String rootPath = root.getCanonicalPath() + File.separator;
            byte[] buf = new byte[65536];
            ZipEntry ze;
            while ((ze = zip.getNextEntry()) != null) {
                File writeFile = new File(root, ze.getName());
                // skip entries that would land outside UserData
                if (ze.isDirectory() || !writeFile.getCanonicalPath().startsWith(rootPath)) continue;
                // Zip entries need not list their folders, so the parent folders are created for
                // each file.
                writeFile.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(writeFile)) {
                    for (int len; (len = zip.read(buf)) > 0; ) out.write(buf, 0, len);
                }
                count++;
            }
        } catch (Exception ex) {
            count = 0; // part of the data only
        }
        // RESULT_OK only when at least one file was written, so an empty zip also gives
        // RESULT_CANCELED.
        setResult(count > 0 ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the result of the answered step back to whoever started this step.
        setResult(resultCode);
        finish();
    }

    private File zipUserData() throws IOException {
        // FileOutputStream replaces any UserData.zip left here by an earlier run.
        File file = new File(Bumper.getDownloadDir(this), "UserData.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            addFiles(zip, new File(getExternalFilesDir(null), "UserData"), "");
        }
        return file;
    }

    private static void addFiles(ZipOutputStream zip, File dir, String path) throws IOException {
        // listFiles() returns null for a folder that is absent or unreadable; the result is then
        // an empty zip, not an error.
        File[] files = dir.listFiles();
        if (files == null) return;
        byte[] buf = new byte[65536];
        for (File f : files) {
            if (f.isDirectory()) {
                // Entry names are relative to UserData and use '/', so UserData/Saves/a is stored
                // as Saves/a, matching how the unpacking branch rebuilds paths under its own
                // UserData; folders get no entries of their own, so empty ones are not carried
                // over.
                addFiles(zip, f, path + f.getName() + "/");
                continue;
            }
            zip.putNextEntry(new ZipEntry(path + f.getName()));
            try (InputStream in = new FileInputStream(f)) {
                for (int len; (len = in.read(buf)) > 0; ) zip.write(buf, 0, len);
            }
        }
    }
}
