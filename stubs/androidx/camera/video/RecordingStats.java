// A stand-in for CameraX's RecordingStats: how long a recording has run.
package androidx.camera.video;

public final class RecordingStats {
    private final long recordedDurationNanos;

    RecordingStats(long recordedDurationNanos) {
        this.recordedDurationNanos = recordedDurationNanos;
    }

    public long getRecordedDurationNanos() {
        return recordedDurationNanos;
    }
}
