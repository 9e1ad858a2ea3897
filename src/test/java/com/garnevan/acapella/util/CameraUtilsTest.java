/*
 * Robolectric tests of the top-level helpers in CameraUtilsKt. A loop over the four qualities
 * checks that SD maps to the 3:4 family and HD, FHD and UHD to 9:16, for the ratio value, its
 * string both ways round and the selector's aspect strategy. The other test names the events of
 * one short recording.
 */
package com.garnevan.acapella.util;

import static com.garnevan.acapella.util.CameraUtilsKt.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.camera.core.resolutionselector.AspectRatioStrategy;
import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.Quality;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraUtilsTest {

    @Test
    public void eachQualityGivesItsUprightRatioAndStrategy() {
        for (Quality q : new Quality[] {Quality.SD, Quality.HD, Quality.FHD, Quality.UHD}) {
            boolean sd = q == Quality.SD;
            // 0.75 is 3/4 and 0.5625 is 9/16, matching the portrait strings checked next.
            assertEquals(sd ? 0.75f : 0.5625f, aspectRatioValue(q, q), 0f);
            // true puts the short side first (3:4), false the long side first (4:3).
            assertEquals(sd ? "3:4" : "9:16", portraitRatio(q, q, true));
            assertEquals(sd ? "4:3" : "16:9", portraitRatio(q, q, false));
            assertEquals(sd ? AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY
                            : AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY,
                    parsedResolutionSelector(q, q).getAspectRatioStrategy());
        }
    }

    @Test
    public void eventNameNamesEachEvent() {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        List<String> names = new ArrayList<>();
        Recording recording = new Recorder.Builder().build()
                .prepareRecording(RuntimeEnvironment.getApplication(), new FileOutputOptions.Builder(file).build())
                .start(Runnable::run, e -> names.add(eventName(e)));
        // One second on the main looper's clock lets a single Status fire before stop adds
        // Finalize.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        recording.stop();
        file.delete();
        assertEquals(List.of("Started", "Status", "Finalized"), names);
    }
}
