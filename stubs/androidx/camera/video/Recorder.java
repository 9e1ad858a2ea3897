// A stand-in for CameraX's Recorder: prepares recordings that record no picture (see Recording).
package androidx.camera.video;

import android.content.Context;

public final class Recorder {

    private Recorder() {
    }

    public PendingRecording prepareRecording(Context context, FileOutputOptions outputOptions) {
        return new PendingRecording(outputOptions);
    }

    public static final class Builder {
        public Builder setQualitySelector(QualitySelector qualitySelector) {
            return this;
        }

        public Recorder build() {
            return new Recorder();
        }
    }
}
