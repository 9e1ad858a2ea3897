/*
 * A static helper that returns the encoder's supported quality range straight from its
 * EncoderCapabilities.
 */
package media.util;

import android.media.MediaCodecInfo;
import android.util.Range;

public final class EncoderCapsCompat {
    public static Range<Integer> getQualityRange(final MediaCodecInfo.EncoderCapabilities encoderCaps) {
        return encoderCaps.getQualityRange();
    }
}
