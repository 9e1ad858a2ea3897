/*
 * Drives CaptureActivity under Robolectric with shadow cameras, a shadow recorder and a shadow
 * media player. start() registers the camera list and launches the activity with a fixed intent.
 * tap() also registers the backing track, reports a 480×640 surface and presses record. The tests
 * then advance the main looper clock with idle() to run the countdown, the minimum recording time
 * and the save. assertSaved() checks the result the activity returns and the id it stores for the
 * saved file.
 */
package com.garnevan.acapella.activity;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.garnevan.acapella.MediaStorage;
import com.garnevan.acapella.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import app.ui.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
    /**
     * The media player shadow answers for this path from the info that tap() registers.
     */
    private static final String TRACK = "/tmp/h9-track.mp3";
    private static final int BACK = Camera.CameraInfo.CAMERA_FACING_BACK, FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private ActivityController<CaptureActivity> controller;

    @Implements(Camera.class)
    public static class BrokenCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int id) {
            throw new RuntimeException("in use");
        }
    }

    @After
    public void tearDown() {
        ShadowCamera.clearCameraInfo();
    }

    private CaptureActivity start(float ratio, int... facings) {
        // Camera ids are array positions, so start(1f, BACK, FRONT) makes camera 0 back-facing and
        // camera 1 front-facing.
        for (int i = 0; i < facings.length; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facings[i];
            ShadowCamera.addCameraInfo(i, info);
        }
        // The extras are a 6000 ms length, the track path, a start point 2000 ms into the track,
        // and the aspect ratio that the masks cut the preview to.
        Intent intent = new Intent().putExtra("video length", 6000).putExtra("audio file path", TRACK)
                .putExtra("audio start at", 2000).putExtra("aspect ratio", ratio);
        // Each call replaces controller, so lifecycle steps act on the latest activity.
        controller = Robolectric.buildActivity(CaptureActivity.class, intent).setup();
        return controller.get();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private CaptureActivity tap(int... facings) {
        // A duration of 60000 ms and a preparation delay of 0, so the track is long enough to
        // start at 2000 ms and prepares at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK), new ShadowMediaPlayer.MediaInfo(60000, 0));
        CaptureActivity a = start(1f, facings);
        // The camera is configured from the surface size, so this has to come before the record
        // tap.
        shadowOf(a.cameraView).getFakeSurfaceHolder().emitSurfaceChanged(0, 480, 640);
        a.recordButton.performClick();
        return a;
    }

    private MediaRecorder recorder(CaptureActivity a) {
        // The recorder is a private field, so it is read by reflection.
        return ReflectionHelpers.getField(a, "recorder");
    }

    private void assertSaved(CaptureActivity a, String path, int side, int id) {
        assertTrue(a.isFinishing());
        assertEquals(RESULT_OK, shadowOf(a).getResultCode());
        Intent data = shadowOf(a).getResultIntent();
        assertEquals(path, data.getStringExtra("component file path"));
        assertTrue(path.startsWith(new MediaStorage(a).getComponentDirectory()));
        assertEquals(side, data.getIntExtra("camera side", -1));
        // The id is stored in the "components" preferences keyed by file path; getInt falls back
        // to 0 when no entry exists.
        assertEquals(id, a.getSharedPreferences("components", Context.MODE_PRIVATE).getInt(path, 0));
    }

    @Test
    public void opensFrontCameraElseCameraZeroAsBack() {
        CaptureActivity a = start(1f, BACK, FRONT);
        // With a front camera present, it is opened even though camera 0 exists.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(FRONT, a.cameraView.getCameraFacing());
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_switch_camera).getVisibility());
        // start() adds infos from index 0 upward; without clearing, the earlier front camera at
        // index 1 would still be listed.
        ShadowCamera.clearCameraInfo();
        a = start(1f, BACK);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertNotNull(a.cameraView.getCamera());
        assertEquals(BACK, a.cameraView.getCameraFacing());
        // With one camera there is nothing to switch to, so the switch icon is hidden.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.iv_switch_camera).getVisibility());
    }

    @Test
    @Config(shadows = BrokenCamera.class)
    public void cameraThatFailsShowsDialog() {
        CaptureActivity a = start(1f, FRONT);
        // The open failure leaves no camera held, and a dialog shows the message instead.
        assertNull(a.cameraView.getCamera());
        assertEquals(a.getString(R.string.camera_null_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void surfaceChangeConfiguresAndStartsPreview() {
        CaptureActivity a = start(1f, FRONT);
        Camera camera = a.cameraView.getCamera();
        shadowOf(a.cameraView).getFakeSurfaceHolder().emitSurfaceChanged(0, 480, 640);
        assertTrue(shadowOf(camera).isPreviewing());
        // A 480×640 portrait surface gives display orientation 90, a preview size 640 wide and a
        // recording height of 480.
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        assertEquals(640, camera.getParameters().getPreviewSize().width);
        assertEquals(480, a.cameraView.getRecordingSize().height);
    }

    @Test
    public void sizeChoice() {
        CaptureActivity a = start(1f, FRONT);
        Camera.Parameters params = a.cameraView.getCamera().getParameters();
        // Changing the size lists on the Parameters object the view reads lets the test choose
        // which sizes exist.
        params.set("preview-size-values", "320x240,1280x720,640x480");
        params.set("video-size-values", "1920x1080,640x480,854x480,176x144");
        a.cameraView.configureCamera(720, 1280);
        assertEquals(1280, params.getPreviewSize().width);
        // A 720×1280 surface has a 16:9 shape; the expected sizes are 1280×720 for preview and
        // 854×480 for recording, not 1920×1080.
        assertEquals(854, a.cameraView.getRecordingSize().width);
        // no size has the surface's shape: the closest height
        a.cameraView.configureCamera(500, 500);
        assertEquals(640, params.getPreviewSize().width);
        // Height 480 is closest to 500 in both lists; 640×480 is chosen over 854×480, which is
        // listed after it.
        assertEquals(640, a.cameraView.getRecordingSize().width);
    }

    @Test
    public void previewIs3to4AndMasksNarrowIt() {
        // 320x470 screen: the preview fills the width
        CaptureActivity a = start(1f);
        // 320 × 4/3 is 426.67, cut to 426. Ratio 1 keeps a square 320 high, so each mask overlaps
        // the preview by (426 − 320) / 2 = 53, set as negative margins.
        assertEquals(426, a.cameraView.getLayoutParams().height);
        assertEquals(-53, ((RelativeLayout.LayoutParams) a.findViewById(R.id.view_1).getLayoutParams()).bottomMargin);
        assertEquals(-53, ((RelativeLayout.LayoutParams) a.findViewById(R.id.view_2).getLayoutParams()).topMargin);
        RuntimeEnvironment.setQualifiers("w600dp-h600dp");
        a = start(0.5f);
        // The 600 dp height is filled and 600 × 3/4 gives a width of 450. Ratio 0.5 keeps an area
        // 300 wide, so each side mask overlaps by (450 − 300) / 2 = 75.
        assertEquals(450, a.cameraView.getLayoutParams().width);
        assertEquals(-75, ((RelativeLayout.LayoutParams) a.findViewById(R.id.view_3).getLayoutParams()).rightMargin);
        assertEquals(-75, ((RelativeLayout.LayoutParams) a.findViewById(R.id.view_4).getLayoutParams()).leftMargin);
    }

    @Test
    public void tapCountsDownThenRecordsWithTrackAndShowsTimeLeft() {
        CaptureActivity a = tap(FRONT);
        // Right after the tap, the countdown shows 5 and the recorder is prepared but not yet
        // recording.
        assertEquals("5", a.timerView.getText().toString());
        assertEquals(ShadowMediaRecorder.STATE_PREPARED, shadowOf(recorder(a)).getState());
        idle(6000);
        assertEquals("1", a.timerView.getText().toString());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder(a)).getState());
        assertTrue(shadowOf(recorder(a)).getOutputPath().startsWith(new MediaStorage(a).getComponentDirectory()));
        MediaPlayer player = ReflectionHelpers.getField(a, "audioPlayer");
        assertTrue(player.isPlaying());
        // The track plays from the 2000 ms given in the intent.
        assertTrue(player.getCurrentPosition() >= 2000);
        // Moving the start time back by 3000 ms counts three seconds as already past without
        // idling that long; the 500 ms idle lets the view's next update run.
        a.recordStartTime -= 3000;
        idle(500);
        assertEquals("0:03", a.recordingTimeView.getText().toString());
    }

    @Test
    public void stopRefusedAtFirstThenSaves() {
        CaptureActivity a = tap(FRONT);
        idle(6000);
        String path = shadowOf(recorder(a)).getOutputPath();
        // Before AppConfig.defaultDelayMs of recording has passed, both back and the record button
        // are refused with a toast.
        a.onBackPressed();
        assertEquals(a.getString(R.string.cannot_stop_recording), ShadowToast.getTextOfLatestToast());
        // The reset makes the next check see a toast from the button press, not the one from back.
        ShadowToast.reset();
        a.recordButton.performClick();
        assertEquals(a.getString(R.string.cannot_stop_recording), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        idle(AppConfig.defaultDelayMs);
        a.recordButton.performClick();
        // The front camera is stored with id 3.
        assertSaved(a, path, FRONT, 3);
    }

    @Test
    public void backAfterDelaySaves() {
        CaptureActivity a = tap(FRONT);
        idle(6000 + AppConfig.defaultDelayMs);
        String path = shadowOf(recorder(a)).getOutputPath();
        a.onBackPressed();
        assertSaved(a, path, FRONT, 3);
    }

    @Test
    public void reachingLengthSavesBackCameraAsOne() {
        CaptureActivity a = tap(BACK);
        idle(6000);
        MediaRecorder r = recorder(a);
        // The test calls the registered info listener itself with the max-duration code.
        shadowOf(r).getInfoListener().onInfo(r, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        // The back camera is stored with id 1.
        assertSaved(a, shadowOf(r).getOutputPath(), BACK, 1);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(r).getState());
    }

    @Test
    public void switchReopensOtherCamera() {
        CaptureActivity a = start(1f, BACK, FRONT);
        Camera front = a.cameraView.getCamera();
        a.findViewById(R.id.iv_switch_camera).performClick();
        // The open camera is released, the other is opened and its preview starts.
        assertTrue(shadowOf(front).isReleased());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(BACK, a.cameraView.getCameraFacing());
        assertTrue(shadowOf(a.cameraView.getCamera()).isPreviewing());
    }

    @Test
    public void backBeforeRecordingCancels() {
        CaptureActivity a = start(1f, FRONT);
        Camera camera = a.cameraView.getCamera();
        a.onBackPressed();
        assertTrue(a.isFinishing());
        // Back before recording returns RESULT_CANCELED and releases the camera.
        assertEquals(RESULT_CANCELED, shadowOf(a).getResultCode());
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void leavingReleasesAndComingBackCancels() {
        CaptureActivity a = tap(FRONT);
        idle(6000);
        MediaRecorder r = recorder(a);
        Camera camera = a.cameraView.getCamera();
        MediaPlayer player = ReflectionHelpers.getField(a, "audioPlayer");
        // Pausing and stopping mid-recording releases the recorder, the camera and the player.
        controller.pause().stop();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(r).getState());
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // Restarting after that cancels the activity instead of going on with the recording.
        controller.restart();
        assertTrue(a.isFinishing());
        assertEquals(RESULT_CANCELED, shadowOf(a).getResultCode());
    }
}
