// A stand-in for CameraX's Recording: records no picture. On start it creates the output file
// (empty) and reports Start, then a Status every second while it runs, and Finalize on stop(),
// with an error when the file could not be made; the recorded duration comes from SystemClock,
// so Robolectric's clock drives it.
package androidx.camera.video;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import androidx.core.util.Consumer;
import java.io.IOException;
import java.util.concurrent.Executor;

public final class Recording {
    private static final long STATUS_INTERVAL_MS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final FileOutputOptions outputOptions;
    private final Executor executor;
    private final Consumer<VideoRecordEvent> listener;
    private final long startNanos = SystemClock.elapsedRealtimeNanos();
    private boolean failed;

    private final Runnable statusTask = new Runnable() {
        @Override
        public void run() {
            report(new VideoRecordEvent.Status(outputOptions, stats()));
            handler.postDelayed(this, STATUS_INTERVAL_MS);
        }
    };

    Recording(FileOutputOptions outputOptions, Executor executor, Consumer<VideoRecordEvent> listener) {
        this.outputOptions = outputOptions;
        this.executor = executor;
        this.listener = listener;
        try {
            outputOptions.getFile().createNewFile();
        } catch (IOException e) {
            // An unwritable folder leaves no file; Finalize reports the error.
            failed = true;
        }
        report(new VideoRecordEvent.Start(outputOptions, stats()));
        handler.postDelayed(statusTask, STATUS_INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(statusTask);
        report(new VideoRecordEvent.Finalize(outputOptions, stats(), failed));
    }

    private RecordingStats stats() {
        return new RecordingStats(SystemClock.elapsedRealtimeNanos() - startNanos);
    }

    private void report(VideoRecordEvent event) {
        executor.execute(() -> listener.accept(event));
    }
}
