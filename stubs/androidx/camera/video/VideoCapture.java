// A stand-in for CameraX's VideoCapture use case: binds a video output (a Recorder) to a camera.
package androidx.camera.video;

import androidx.camera.core.UseCase;

public final class VideoCapture<T> extends UseCase {
    private final T output;

    private VideoCapture(T output) {
        this.output = output;
    }

    public static <T> VideoCapture<T> withOutput(T output) {
        return new VideoCapture<>(output);
    }

    public T getOutput() {
        return output;
    }
}
