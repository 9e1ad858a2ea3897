package com.garnevan.acapella;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.ui.AppConfig;
import util.StorageUtil;

/**
 * Folders of the older capture and sync screens, and the components they record. Each folder ends
 * with "/" so file names can be appended directly.
 */
public class MediaStorage {
    private final Context context;

    public MediaStorage(Context context) {
        this.context = context;
    }

    /**
     * Captured clips go where the current capture screen puts them.
     */
    public String getComponentDirectory() {
        new File(AppConfig.tmpDirectory).mkdirs();
        return AppConfig.tmpDirectory;
    }

    /**
     * Remembers a recorded component and its camera (1 back, 3 front) by its path.
     */
    public void addComponent(String path, int id) {
        context.getSharedPreferences("components", Context.MODE_PRIVATE).edit().putInt(path, id)
                .apply();
    }

    public String getSyncDirectory() {
        String directory = AppConfig.appDirectory + "sync/";
        new File(directory).mkdirs();
        return directory;
    }

    /**
     * The reference track (16-bit PCM mono WAV, 44.1 kHz, with a clap at 1 s) copied out of the
     * raw resource the first time it is asked for.
     */
    public String getSyncAudioPath() {
        File file = new File(getSyncDirectory() + "sync_audio.wav");
        if (!file.exists()) {
            try (InputStream in = context.getResources().openRawResource(R.raw.sync_audio);
                 OutputStream out = new FileOutputStream(file)) {
                StorageUtil.copy(in, out);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file.getAbsolutePath();
    }
}
