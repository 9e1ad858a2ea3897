package com.garnevan.acapella.utils;

import android.content.Context;
import android.media.AudioManager;

/**
 * Sets the phone's audio up for recording while a track plays, and puts it back.
 */
public class AudioUtils {
    private static boolean prepared = false;
    private static int savedMode;
    private static boolean savedSpeakerphone;

    /**
     * Plays through the speaker in the normal mode, so the track is heard and the microphone
     * records without call processing. Every audio file type is prepared the same way.
     */
    public static void prepare(Context context, int audioFileType) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        savedMode = audioManager.getMode();
        savedSpeakerphone = audioManager.isSpeakerphoneOn();
        prepared = true;
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(true);
    }

    /**
     * Restores what prepare changed; does nothing when prepare has not run.
     */
    public static void restore(Context context, int audioFileType) {
        if (!prepared) {
            return;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(savedMode);
        audioManager.setSpeakerphoneOn(savedSpeakerphone);
        prepared = false;
    }
}
