/*
 * Creates a MediaMuxer that writes to an already open file descriptor in the given output format,
 * passing any constructor IOException to the caller.
 */
package media.util;

import android.media.MediaMuxer;

import java.io.FileDescriptor;
import java.io.IOException;

public final class MuxerCompat {
    public static MediaMuxer createMuxer(final FileDescriptor fd, int format) throws IOException {
        return new MediaMuxer(fd, format);
    }
}
