/*
 * Robolectric tests of how SyncSetupActivity measures recording latency. setUp prepares storage
 * and registers a back-facing and a front-facing legacy camera. tearDown removes the cameras,
 * calls AudioUtils.restore and empties the sync folder so no take file reaches the next test.
 * start() builds the activity with the "determine latency again" extra, and field() reads its
 * private recorder and audio player. One test drives five takes through the buttons and waits for
 * the result; the other feeds crafted data straight to loadPeaks and computeLatency.
 */
package com.garnevan.acapella.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;

import com.garnevan.acapella.R;
import com.garnevan.acapella.utils.AudioUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import app.ui.AppConfig;
import util.StorageUtil;

@RunWith(RobolectricTestRunner.class)
public class SyncSetupActivityTest {
    private final File dir = new File(AppConfig.appDirectory + "sync");

    @Before
    public void setUp() {
        StorageUtil.prepareStorage();
        // Each facing value is also the camera's id, so back is id 0 and front is id 1, which is
        // why the first test can compare the opened id with CAMERA_FACING_FRONT.
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
    }

    @After
    public void tearDown() {
        ShadowCamera.clearCameraInfo();
        AudioUtils.restore(RuntimeEnvironment.getApplication(), 0);
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) f.delete();
    }

    private SyncSetupActivity start() {
        // setup() runs create, start and resume; the sync audio path is read from the built
        // activity, so its 2000 ms duration, with no preparation delay, can only be registered
        // afterwards.
        SyncSetupActivity a = Robolectric.buildActivity(SyncSetupActivity.class,
                new Intent().putExtra("determine latency again", true)).setup().get();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a.mediaStorage.getSyncAudioPath()),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        return a;
    }

    /**
     * The name is always looked up on SyncSetupActivity itself, so inherited fields can't be read,
     * and an unknown name throws NoSuchFieldException.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = SyncSetupActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void opensFrontCameraAndShowsTakeLength() {
        SyncSetupActivity a = start();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        assertEquals("0:03", a.recordingTimeView.getText().toString());
    }

    @Test
    public void stopLeaves() {
        SyncSetupActivity a = start();
        a.stopButton.performClick();
        assertTrue(a.isFinishing());
        assertNull(a.cameraView.getCamera());
    }

    @Test
    public void fiveTakesGiveLatencyOfTheirOffsets() throws Exception {
        // takes delayed by these ms (mean 52); sync5 stays unconverted and out of the average
        int[] offsets = {41, 46, 57, 64};
        SyncSetupActivity a = start();
        // Before any take, writes sync1 to sync4 as the sync audio delayed by each offset and
        // padded to 3 s, in AAC; ffmpeg must be on the PATH and exit with 0.
        for (int n = 1; n <= 4; n++) {
            Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-i",
                    a.mediaStorage.getSyncAudioPath(), "-af", "adelay=" + offsets[n - 1] + ",apad=whole_dur=3",
                    "-c:a", "aac", dir + "/sync" + n + ".mp4").inheritIO().start();
            assertEquals(0, p.waitFor());
        }
        a.cameraView.surfaceChanged(a.cameraView.getHolder(), 0, 480, 640);
        a.startButton.performClick();
        for (int n = 1; n <= 5; n++) {
            MediaRecorder recorder = (MediaRecorder) field(a, "recorder");
            ShadowMediaRecorder shadow = shadowOf(recorder);
            assertEquals(dir + "/sync" + n + ".mp4", shadow.getOutputPath());
            assertEquals(3000, shadow.getMaxDuration());
            assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
            assertTrue(((MediaPlayer) field(a, "audioPlayer")).isPlaying());
            a.recordButton.performClick();
            assertEquals(a.getString(R.string.cannot_stop_recording), ShadowToast.getTextOfLatestToast());
            assertSame(recorder, field(a, "recorder"));
            // Take 1 ends through the recorder's max-duration callback; takes 2 to 5 end through
            // the same record press that was refused a moment before, once the main looper's clock
            // has moved on by defaultDelayMs.
            if (n == 1) {
                shadow.getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
            } else {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConfig.defaultDelayMs));
                a.recordButton.performClick();
            }
            assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
            if (n < 5) assertTrue(shadowOf(a.cameraView.getCamera()).isPreviewing());
        }
        // Waits up to 60 s of real time: sleeping lets work on other threads go on, and idle()
        // runs what they post to the main looper, until finished is set.
        for (long end = System.nanoTime() + 60_000_000_000L; !a.finished && System.nanoTime() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // -52 is minus the mean offset, (41+46+57+64)/4 = 52, within 2.5 ms: takes that start late
        // give a negative latency.
        assertEquals(-52, a.latency, 2.5);
        assertEquals(a.latency + " ms", a.warningView.getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(a.latency, shadowOf(a).getResultIntent().getLongExtra("latency", 0));
        a.onBackPressed();
        assertFalse(a.isFinishing());
    }

    @Test
    public void peaksAndTheirLatency() throws Exception {
        SyncSetupActivity a = new SyncSetupActivity();
        short[] peaks = new short[1200];
        a.loadPeaks(dir + "/missing.wav", peaks);
        assertEquals(0, peaks[0]);
        // a header of high bytes that says 0 bits per sample, then a sample of 1000 late in block 3
        byte[] wav = new byte[44 + 2 * 500];
        java.util.Arrays.fill(wav, 0, 44, (byte) 0x7f);
        wav[34] = wav[35] = 0;
        // Little-endian 16-bit sample 430: 0xe8 + 3 * 256 = 232 + 768 = 1000.
        wav[44 + 2 * 430] = (byte) 0xe8;
        wav[45 + 2 * 430] = 3;
        File file = new File(dir, "zero.wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav);
        }
        a.loadPeaks(file.getPath(), peaks);
        assertEquals(0, peaks[0]);
        // Reading 1000 shows both bytes are taken as one 16-bit sample, even though the header
        // says 0 bits per sample.
        assertEquals(1000, peaks[3]);

        // the first 12 blocks are ignored, ties go to the earliest block
        a.referencePeaks = new short[1200];
        // The 9000 in block 5 falls in the ignored blocks, so block 400 is the reference peak.
        a.referencePeaks[5] = 9000;
        a.referencePeaks[400] = 100;
        a.syncPeaks = new short[][] {new short[1200], new short[12]};
        // Take 0 ties at 420 and 430; the earlier one, 420, is 20 blocks after the reference peak,
        // and the test expects -50 for it.
        a.syncPeaks[0][420] = 50;
        a.syncPeaks[0][430] = 50;
        // Take 1 holds only the 12 ignored blocks, so its value at 11 never counts as a peak, and
        // the expected result is then 1000.
        a.syncPeaks[1][11] = 50;
        assertEquals(-50, a.computeLatency(0));
        assertEquals(1000, a.computeLatency(1));
    }
}
