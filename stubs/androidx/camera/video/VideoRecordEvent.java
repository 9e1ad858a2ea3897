// A stand-in for CameraX's VideoRecordEvent: what a Recording reports (Start, Status, Finalize).
package androidx.camera.video;

public abstract class VideoRecordEvent {
    private final FileOutputOptions outputOptions;
    private final RecordingStats recordingStats;

    VideoRecordEvent(FileOutputOptions outputOptions, RecordingStats recordingStats) {
        this.outputOptions = outputOptions;
        this.recordingStats = recordingStats;
    }

    public FileOutputOptions getOutputOptions() {
        return outputOptions;
    }

    public RecordingStats getRecordingStats() {
        return recordingStats;
    }

    public static final class Start extends VideoRecordEvent {
        Start(FileOutputOptions outputOptions, RecordingStats recordingStats) {
            super(outputOptions, recordingStats);
        }
    }

    public static final class Status extends VideoRecordEvent {
        Status(FileOutputOptions outputOptions, RecordingStats recordingStats) {
            super(outputOptions, recordingStats);
        }
    }

    public static final class Finalize extends VideoRecordEvent {
        /**
         * Only a flag here; CameraX's Finalize carries an error code and a cause (getError,
         * getCause).
         */
        private final boolean error;

        Finalize(FileOutputOptions outputOptions, RecordingStats recordingStats, boolean error) {
            super(outputOptions, recordingStats);
            this.error = error;
        }

        /** True when the recording ended in an error and its file is no good. */
        public boolean hasError() {
            return error;
        }
    }
}
