/*
 * Robolectric tests for the voice recorder activity, with native graphics so the button's drawing
 * can be checked pixel by pixel. Each activity is opened with a 90000 ms video length, shown as
 * 1:30. The first tap runs a 5-to-1 countdown while the recorder is only prepared, then records
 * from the microphone into an `.aac` file. A second tap, the max-duration event or back then saves
 * and returns that path. Back before or during the countdown cancels, and stopping the activity
 * releases the recorder so that coming back cancels.
 */
package com.garnevan.acapella.activity;

import static android.app.Activity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaRecorder.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.garnevan.acapella.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import app.ui.AppConfig;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordAudioActivityTest {
    @Test
    public void countsDownRecordsAndSavesOnSecondTap() throws Exception {
        Activity a = open().get();
        TextView time = a.findViewById(R.id.tv_recording_time), timer = a.findViewById(R.id.tv_timer);
        View button = a.findViewById(R.id.btn_record);
        assertEquals("1:30", time.getText());
        // Idle look: the red disc around the microphone icon.
        int w = button.getWidth();
        Bitmap drawn = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
        button.draw(new Canvas(drawn));
        // An eighth of the way down at the centre lies the disc, red at alpha 192.
        assertEquals(Color.argb(192, 255, 0, 0), drawn.getPixel(w / 2, w / 8));
        Bitmap mic = BitmapFactory.decodeResource(a.getResources(), R.drawable.ic_mic);
        // The centre pixel must match the centre of the microphone icon.
        assertEquals(mic.getPixel(mic.getWidth() / 2, mic.getHeight() / 2), drawn.getPixel(w / 2, w / 2));

        button.performClick();
        var recorder = shadowOf(recorder(a));
        StringBuilder shown = new StringBuilder();
        // Main-looper tasks run one at a time until the button shows again. Each new timer text is
        // collected, and the recorder stays prepared for the whole countdown.
        while (button.getVisibility() != View.VISIBLE) {
            assertEquals(STATE_PREPARED, recorder.getState());
            if (shown.indexOf(timer.getText().toString()) < 0) shown.append(timer.getText());
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals("54321", shown.toString());
        assertEquals(STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        String out = recorder.getOutputPath();
        assertTrue(out.startsWith(AppConfig.publicMusicDirectory) && out.endsWith(".aac"));
        // 1:29 is also accepted, in case one tick has already passed.
        assertTrue(time.isShown() && time.getText().toString().matches("1:(30|29)"));

        button.performClick();
        assertEquals(STATE_RELEASED, recorder.getState());
        assertSaved(a, out);
    }

    @Test
    public void lengthReachedOrBackStopsAndSaves() throws Exception {
        Activity a = recording(open());
        MediaRecorder r = recorder(a);
        String out = shadowOf(r).getOutputPath();
        // The recorder's max duration equals the 90000 ms video length.
        assertEquals(90000, shadowOf(r).getMaxDuration());
        // The max-duration event is fired by hand, as the recorder would send it.
        shadowOf(r).getInfoListener().onInfo(r, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        assertSaved(a, out);

        a = recording(open());
        out = shadowOf(recorder(a)).getOutputPath();
        a.onBackPressed();
        assertSaved(a, out);

        a = open().get();
        a.onBackPressed();
        assertTrue(a.isFinishing() && shadowOf(a).getResultCode() == RESULT_CANCELED);
        // During the countdown nothing was recorded yet
        a = open().get();
        a.findViewById(R.id.btn_record).performClick();
        a.onBackPressed();
        assertTrue(a.isFinishing() && shadowOf(a).getResultCode() == RESULT_CANCELED);
    }

    @Test
    public void leavingReleasesAndComingBackCancels() throws Exception {
        ActivityController<RecordAudioActivity> c = open();
        // `pause().stop()` releases the recorder without finishing the activity; `restart()` then
        // finishes it with `RESULT_CANCELED`.
        var recorder = shadowOf(recorder(recording(c)));
        c.pause().stop();
        assertEquals(STATE_RELEASED, recorder.getState());
        assertFalse(c.get().isFinishing());
        c.restart();
        assertTrue(c.get().isFinishing() && shadowOf(c.get()).getResultCode() == RESULT_CANCELED);
    }

    private static ActivityController<RecordAudioActivity> open() {
        return Robolectric.buildActivity(RecordAudioActivity.class, new Intent().putExtra("video length", 90000)).setup();
    }

    private static Activity recording(ActivityController<RecordAudioActivity> c) throws Exception {
        Activity a = c.get();
        a.findViewById(R.id.btn_record).performClick();
        // Idling runs the whole countdown, so the recorder is already recording when this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static MediaRecorder recorder(Activity a) throws Exception {
        // The recorder is read from the private `mediaRecorder` field.
        var f = RecordAudioActivity.class.getDeclaredField("mediaRecorder");
        f.setAccessible(true);
        return (MediaRecorder) f.get(a);
    }

    private static void assertSaved(Activity a, String out) {
        // Saving means finishing with `RESULT_OK` and returning the recorder's output path.
        assertTrue(a.isFinishing() && shadowOf(a).getResultCode() == RESULT_OK);
        assertEquals(out, shadowOf(a).getResultIntent().getStringExtra("audio file path"));
    }
}
