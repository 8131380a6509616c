package com.oblania.app;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

// Started by an older installation with its user data: a zip readable at the intent's data URI.
public class MigrateActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int count = 0;
        Uri uri = getIntent().getData();
        try (InputStream in = getContentResolver().openInputStream(uri); ZipInputStream zip = new ZipInputStream(in)) {
            File root = new File(getExternalFilesDir(null), "UserData");
            String rootPath = root.getCanonicalPath() + File.separator;
            byte[] buf = new byte[65536];
            ZipEntry ze;
            while ((ze = zip.getNextEntry()) != null) {
                File writeFile = new File(root, ze.getName());
                // skip entries that would land outside UserData
                if (ze.isDirectory() || !writeFile.getCanonicalPath().startsWith(rootPath)) continue;
                writeFile.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(writeFile)) {
                    for (int len; (len = zip.read(buf)) > 0; ) out.write(buf, 0, len);
                }
                count++;
            }
        } catch (Exception ex) {
        }
        setResult(count > 0 ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
