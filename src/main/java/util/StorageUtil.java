package util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import app.ui.AppConfig;

public class StorageUtil {
    private static long lastName;

    /**
     * A new file name without folder: the current time in milliseconds, raised past the last name
     * given so two calls in the same millisecond differ, followed by ext (callers pass ".mp4").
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
     * provider. Null when there is none.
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
        }
        return null;
    }
}
