/*
 * Resolves a Uri to a file path in three steps. A file Uri gives its own path. A content row with
 * a readable _data path gives that path. Anything else is copied into the app cache, and the
 * copy's absolute path is returned. Any exception along the way is logged and yields null.
 */
package com.talmetia.sms.me.Util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a picked file or content Uri into an absolute file path.
 */
public class FileUtils {
    /** The file's path; content without a _data path is copied into the cache. Null on failure. */
    public static String getFilePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Fallback name for the cached copy when the provider gives no display name.
        String name = "picked_" + System.currentTimeMillis();
        try {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int data = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    // The _data path is used only if the file behind it can be read; otherwise the
                    // content is copied.
                    if (data != -1 && cursor.getString(data) != null && new File(cursor.getString(data)).canRead()) {
                        String path = cursor.getString(data);
                        cursor.close();
                        return path;
                    }
                    int display = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (display != -1 && cursor.getString(display) != null) {
                        // getName drops any directory part of the display name, so the copy lands
                        // directly in the cache directory.
                        name = new File(cursor.getString(display)).getName();
                    }
                }
                cursor.close();
            }
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            // A cached file with the same name is overwritten, because FileOutputStream truncates
            // it.
            File file = new File(context.getCacheDir(), name);
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.close();
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
