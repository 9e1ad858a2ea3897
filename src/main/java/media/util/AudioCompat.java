/*
 * Static pass-through helpers that read a recording configuration's client audio session id and
 * fetch an AudioRecord timestamp.
 */
package media.util;

import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.AudioTimestamp;

public final class AudioCompat {
    public static int getClientSessionId(final AudioRecordingConfiguration config) {
        return config.getClientAudioSessionId();
    }

    /**
     * The return value is a status code such as AudioRecord.SUCCESS. The timestamp object is
     * filled in place, and timebase chooses the clock it is measured against.
     */
    public static int readTimestamp(final AudioRecord recorder, AudioTimestamp timestamp, int timebase) {
        return recorder.getTimestamp(timestamp, timebase);
    }
}
