/*
 * Static pass-through helpers that read whether a recording client is silenced, and that add or
 * remove recording-configuration callbacks on an AudioRecord.
 */
package media.util;

import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;

import java.util.concurrent.Executor;

public final class AudioRecordCompat {
    public static boolean isClientSilenced(final AudioRecordingConfiguration config) {
        return config.isClientSilenced();
    }

    /**
     * The callback runs on the given executor. To remove it, pass the same callback object to
     * unregisterRecordingCallback.
     */
    public static void registerRecordingCallback(final AudioRecord recorder, final Executor executor,
                                          final AudioManager.AudioRecordingCallback cb) {
        recorder.registerAudioRecordingCallback(executor, cb);
    }

    public static void unregisterRecordingCallback(final AudioRecord recorder,
                                            final AudioManager.AudioRecordingCallback cb) {
        recorder.unregisterAudioRecordingCallback(cb);
    }
}
