/*
 * Static pass-through helpers that read the input channel count ranges and the minimum input
 * channel count from a codec's AudioCapabilities.
 */
package media.util;

import android.media.MediaCodecInfo;
import android.util.Range;

public final class AudioCapsCompat {
    public static Range<Integer> [] getChannelCountRanges(final MediaCodecInfo.AudioCapabilities audioCaps) {
        return audioCaps.getInputChannelCountRanges();
    }

    public static int getMinChannelCount(final MediaCodecInfo.AudioCapabilities audioCaps) {
        return audioCaps.getMinInputChannelCount();
    }
}
