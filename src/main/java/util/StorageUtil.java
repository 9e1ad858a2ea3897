package util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.ui.AppConfig;

public class StorageUtil {
    private static long lastName;

    /**
     * A new file name without folder: the current time in milliseconds, raised past the last name
     * given so two calls in the same millisecond differ, followed by ext (".mp4", ".aac" or none).
     */
    public static synchronized String createUniqueName(String ext) {
        lastName = Math.max(System.currentTimeMillis(), lastName + 1);
        return lastName + ext;
    }

    /**
     * Makes the app's folders when they are missing.
     */
    public static void prepareStorage() {
        new File(AppConfig.appDirectory).mkdirs();
        new File(AppConfig.tmpDirectory).mkdirs();
        new File(AppConfig.publicVideoDirectory).mkdirs();
        new File(AppConfig.publicMusicDirectory).mkdirs();
        new File(AppConfig.publicTmpDirectory).mkdirs();
    }

    /**
     * The file path of a picked Uri: a file Uri's own path, or a content Uri's data column from its
     * provider. A content Uri without a data column is copied into the tmp folder and that copy's
     * path is given. Null when there is none or the Uri can't be read.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.MediaColumns.DATA};
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor == null) {
                return null;
            }
            try {
                int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (column != -1 && cursor.moveToFirst()) {
                    return cursor.getString(column);
                }
            } finally {
                cursor.close();
            }
            return copyToTmp(context, uri);
        }
        return null;
    }

    private static String copyToTmp(Context context, Uri uri) {
        new File(AppConfig.tmpDirectory).mkdirs();
        String path = AppConfig.tmpDirectory + createUniqueName("");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(path)) {
            copy(in, out);
            return path;
        } catch (IOException | SecurityException e) {
            new File(path).delete();
            return null;
        }
    }

    /**
     * Writes all that is left in in to out; neither is closed.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }
}
