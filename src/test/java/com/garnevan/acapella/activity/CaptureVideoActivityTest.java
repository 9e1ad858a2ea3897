/*
 * Robolectric tests drive the video capture screen through launch intents that carry a track, its
 * start offset, a video length and a pane aspect ratio. Two shadow cameras and a shadow media
 * player for the track are registered in setUp. Each test opens the screen with open, presses
 * buttons with tap, advances the paused main looper with idle, and reads the result intent the
 * screen finishes with. Screen sizes live in shared AppConfig statics: setUp overwrites them, and
 * tearDown restores them from values captured when the test instance was built and empties the
 * temporary clip directory that recordings land in.
 */
package com.garnevan.acapella.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.garnevan.acapella.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import app.ui.AppConfig;
import util.StorageUtil;

@RunWith(RobolectricTestRunner.class)
public class CaptureVideoActivityTest {
    /**
     * The only track registered as playable in setUp; any other path has no media info for the
     * shadow player.
     */
    private static final String TRACK = "/tmp/track.aac";
    /**
     * Captured when JUnit builds the test instance, before setUp overwrites the shared statics, so
     * tearDown can put them back for later tests.
     */
    private final float ratio = AppConfig.previewRatio, zoom = AppConfig.screenAspectRatio;
    private final int width = AppConfig.screenWidth, height = AppConfig.screenHeight;
    /**
     * Every MediaPlayer the screen creates, in creation order, collected by the create listener
     * set in setUp.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Static so the static open helper can keep the last controller, letting a test drive pause,
     * stop and destroy on it afterwards.
     */
    private static ActivityController<CaptureVideoActivity> c;

    @Before
    public void setUp() {
        // A 1080x1920 portrait screen; the layout numbers asserted in the tests follow from it.
        screen(1080, 1920);
        StorageUtil.prepareStorage();
        // Gives the track a 60000 ms duration and no preparation delay, so the shadow player can
        // prepare it and seek within it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
        // With two lenses the switch button is enabled; a test removes one to check that it is
        // disabled.
        camera("0", CameraCharacteristics.LENS_FACING_BACK);
        camera("1", CameraCharacteristics.LENS_FACING_FRONT);
    }

    @After
    public void tearDown() {
        screen(width, height);
        // Set after screen(), which recomputes the ratio from the restored sizes, so the captured
        // value wins.
        AppConfig.screenAspectRatio = zoom;
        AppConfig.previewRatio = ratio;
        // One test replaces the directory with a plain file to make writing fail. That file must
        // be removed before prepareStorage can create the directory again, and listFiles on a
        // plain file would return null.
        File tmp = new File(AppConfig.tmpDirectory);
        if (tmp.isFile()) tmp.delete();
        StorageUtil.prepareStorage();
        for (File f : tmp.listFiles()) f.delete();
    }

    /**
     * Sets width, height and their quotient together; for 1080x1920 the ratio is 0.5625.
     */
    private static void screen(int w, int h) {
        AppConfig.screenWidth = w;
        AppConfig.screenHeight = h;
        AppConfig.screenAspectRatio = (float) w / h;
    }

    private static void camera(String id, int facing) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing);
        // Adds the camera to the shadow of the application's CameraManager, the same service the
        // activity queries.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera(id, c);
    }

    /**
     * The audio start is fixed at 2000 ms and the file type at 1; a null track leaves the path
     * extra null.
     */
    private static Activity open(String track, float aspect, int length) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CaptureVideoActivity.class)
                .putExtra("video length", length).putExtra("audio file path", track)
                .putExtra("audio start at", 2000).putExtra("audio file type", 1).putExtra("aspect ratio", aspect);
        // setup() runs create, start, resume and visible, then idle runs whatever those steps
        // posted to the main looper.
        Activity a = (c = Robolectric.buildActivity(CaptureVideoActivity.class, i).setup()).get();
        idle(0);
        return a;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The returned intent stays null until the screen has set a result.
     */
    private static Intent tap(Activity a, int id) {
        a.findViewById(id).performClick();
        idle(0);
        return shadowOf(a).getResultIntent();
    }

    @Test
    public void opensOnFrontCameraWithPreviewFittedToScreenAndPaneMasks() {
        Activity a = open(TRACK, 1f, 30000);
        // The text starts at the full 30000 ms length, shown as minutes and seconds.
        assertEquals("0:30", ((TextView) a.findViewById(R.id.elapsed_text)).getText().toString());
        // With a square pane (aspect 1) and a 0.75 preview ratio, the preview is 1080 wide and
        // 1080 / 0.75 = 1440 high. The 1080 square leaves (1440 - 1080) / 2 = 180 masked at the
        // top and bottom. The bottom mask also covers the 1920 - 1440 = 480 below the preview, and
        // the side masks are hidden.
        View p = a.findViewById(R.id.preview_view);
        assertEquals(1080, p.getLayoutParams().width);
        assertEquals(1440, p.getLayoutParams().height);
        assertEquals(180, a.findViewById(R.id.top).getLayoutParams().height);
        assertEquals(180 + 480, a.findViewById(R.id.bottom).getLayoutParams().height);
        assertEquals(View.GONE, a.findViewById(R.id.left).getVisibility());
        assertEquals(0.75f, AppConfig.previewRatio, 0f);
        assertTrue(a.findViewById(R.id.switch_button).isEnabled());
    }

    @Test
    public void recordAsksWithoutHeadsetThenCountsDownPlaysTrackAndReturnsClip() {
        Activity a = open(TRACK, 1f, 30000);
        // Records each value the countdown text takes, so the order of the countdown can be
        // checked.
        List<String> shown = new ArrayList<>();
        ((TextView) a.findViewById(R.id.countdown_text)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int b, int c, int d) { }
            public void onTextChanged(CharSequence s, int b, int c, int d) { }
            public void afterTextChanged(Editable s) { shown.add(s.toString()); }
        });
        tap(a, R.id.record_button);
        // With no headset reported, a warning dialog comes up before anything records.
        assertEquals(a.getString(R.string.no_headphone_warning_body), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // After Yes, the countdown runs from 5 down to 1 before the track starts.
        assertEquals(List.of("5", "4", "3", "2", "1"), shown);
        assertTrue(players.get(0).isPlaying());
        // The track is seeked to the 2000 ms audio start given in the intent.
        assertEquals(2000, players.get(0).getCurrentPosition());
        idle(12000);
        // After 12 s the text shows 30 - 12 = 18 s, so it counts the time that is left.
        assertEquals("0:18", ((TextView) a.findViewById(R.id.elapsed_text)).getText().toString());
        // A second press stops recording and finishes the screen with the clip.
        Intent result = tap(a, R.id.record_button);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        File clip = new File(result.getStringExtra("component file path"));
        assertTrue(clip.exists());
        assertEquals(new File(AppConfig.tmpDirectory), clip.getParentFile());
        // A clip from the camera chosen at open reports side 1; after a switch it reports 0.
        assertEquals(1, result.getIntExtra("camera side", -1));
        // Destroying the screen must release the player, and END is the shadow state after
        // release.
        c.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    @Test
    public void dialogNoSkipsTrackAndHeadsetOrNoTrackGoesStraightOn() {
        Activity a = open(TRACK, 1f, 30000);
        tap(a, R.id.record_button);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // No records without the track, so no player is created, and the next press still returns
        // a clip.
        idle(0);
        assertTrue(players.isEmpty());
        assertNotNull(tap(a, R.id.record_button));

        // With a headset reported, recording starts at once. Resetting the shadow clears the
        // earlier dialog, so a null latest dialog proves that none was shown.
        a.getSystemService(AudioManager.class).setWiredHeadsetOn(true);
        ShadowAlertDialog.reset();
        a = open(TRACK, 1f, 30000);
        tap(a, R.id.record_button);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(players.get(0).isPlaying());

        // A track that can't be played is dropped, and the clip is recorded without it
        a = open("/tmp/none.aac", 1f, 30000);
        tap(a, R.id.record_button);
        assertEquals(a.getString(R.string.cannot_select_audio), ShadowToast.getTextOfLatestToast());
        tap(a, R.id.record_button);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        // With no track there is neither a warning dialog nor a player.
        a = open(null, 1f, 30000);
        tap(a, R.id.record_button);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(tap(a, R.id.record_button));
    }

    @Test
    public void recordingStopsItselfAtVideoLength() throws Exception {
        Activity a = open(null, 1f, 5000);
        tap(a, R.id.record_button);
        // At 4900 ms of the 5000 ms length the screen is still open; the last 100 ms ends it.
        idle(4900);
        assertFalse(a.isFinishing());
        idle(100);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        // A clip that can't be written goes back canceled
        File tmp = new File(AppConfig.tmpDirectory);
        // Emptying the directory lets delete succeed; a plain file then takes its name, so no clip
        // can be written there.
        for (File f : tmp.listFiles()) f.delete();
        assertTrue(tmp.delete() && tmp.createNewFile());
        a = open(null, 1f, 5000);
        tap(a, R.id.record_button);
        idle(5000);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    public void switchRebindsOtherCameraAndOneCameraKeepsItDisabled() {
        Activity a = open(null, 1f, 30000);
        // After switching to the other camera, recording is still possible and the clip reports
        // side 0.
        tap(a, R.id.switch_button);
        assertTrue(a.findViewById(R.id.record_button).isEnabled());
        tap(a, R.id.record_button);
        assertEquals(0, tap(a, R.id.record_button).getIntExtra("camera side", -1));

        // Removing camera 1 leaves a single lens, so a new screen must disable switching but still
        // allow recording.
        shadowOf(a.getSystemService(CameraManager.class)).removeCamera("1");
        a = open(null, 1f, 30000);
        assertTrue(a.findViewById(R.id.record_button).isEnabled());
        assertFalse(a.findViewById(R.id.switch_button).isEnabled());
    }

    @Test
    public void masksNarrowPreviewToPaneOnEitherAxis() {
        // An aspect of 0.5625 on the 1080x1440 preview gives a pane 1440 x 0.5625 = 810 wide. That
        // leaves (1080 - 810) / 2 = 135 masked on each side, and the top and bottom masks are
        // hidden.
        Activity a = open(null, 0.5625f, 30000);
        assertEquals(135, a.findViewById(R.id.left).getLayoutParams().width);
        assertEquals(135, a.findViewById(R.id.right).getLayoutParams().width);
        assertEquals(View.GONE, a.findViewById(R.id.top).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.bottom).getVisibility());

        // This screen is wider than the preview, so the preview is fitted to the height: 1280 x
        // 0.75 = 960 wide. The 0.5 pane is 640 wide, leaving (960 - 640) / 2 = 160 on each side,
        // and the right mask adds the 1200 - 960 = 240 beside the preview.
        screen(1200, 1280);
        a = open(null, 0.5f, 30000);
        View p = a.findViewById(R.id.preview_view);
        assertEquals(960, p.getLayoutParams().width);
        assertEquals(1280, p.getLayoutParams().height);
        assertEquals(160, a.findViewById(R.id.left).getLayoutParams().width);
        assertEquals(160 + 240, a.findViewById(R.id.right).getLayoutParams().width);
    }
}
