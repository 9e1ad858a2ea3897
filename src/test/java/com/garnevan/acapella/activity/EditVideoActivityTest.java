/*
 * Robolectric tests drive the clip editor through its panes, menu items and activity results. open
 * builds the editor on a two-pane intent or on a stored project, tap and capture act on panes, and
 * await and next poll the main looper while background work finishes. capture makes a real
 * one-second clip with ffmpeg, registers it with the shadow player and metadata retriever, and
 * returns it as a capture result. It then waits for the editor to write the clip's audio into the
 * public music directory. The tests check layout, the extras sent to the audio and capture
 * screens, the status and project saved by ProjectStore, and the preview and listen screens.
 * Screen sizes and the highlight flag are shared AppConfig statics that tearDown restores.
 */
package com.garnevan.acapella.activity;

import static org.junit.Assert.*;
import static android.app.Activity.*;
import static android.content.DialogInterface.*;
import static android.media.MediaMetadataRetriever.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.*;
import static org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo;

import android.app.*;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.*;
import android.media.*;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.widget.*;
import android.widget.RelativeLayout.LayoutParams;

import com.garnevan.acapella.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.Callable;

import app.clip.ClipRegion;
import app.ui.*;
import util.StorageUtil;

@RunWith(RobolectricTestRunner.class)
public class EditVideoActivityTest {
    /**
     * Read when the instance is built, before any test changes the statics.
     */
    private final int size = AppConfig.screenWidth, high = AppConfig.screenHeight;
    private final float zoom = AppConfig.screenAspectRatio;
    /**
     * Kept so a test can pause the editor and build it again.
     */
    private ActivityController<EditVideoActivity> c;
    private EditVideoActivity a;
    private ProjectStore store;

    @After
    public void tearDown() {
        AppConfig.screenWidth = size;
        AppConfig.screenHeight = high;
        AppConfig.screenAspectRatio = zoom;
        AppConfig.highlightDisabled = false;
        // Captured clips and extracted audio land in these directories; emptying both keeps the
        // file counts right for the next test.
        for (String d : List.of(AppConfig.publicMusicDirectory, AppConfig.publicTmpDirectory))
            for (File f : new File(d).listFiles()) f.delete();
    }

    // Opens the editor as the layout picker does (two side-by-side panes), or with intent
    private void open(Intent intent) throws Exception {
        // A 320-wide screen; the pane sizes and thumbnail sizes asserted below follow from it.
        AppConfig.screenWidth = 320;
        StorageUtil.prepareStorage();
        // With no intent given, the editor gets the left and right halves of the frame and a 15000
        // ms length.
        c = Robolectric.buildActivity(EditVideoActivity.class, intent != null ? intent
                : new Intent().putExtra("pane array", new ArrayList<>(Arrays.asList(new ClipRegion(0, 0, 0.5f, 1),
                new ClipRegion(0.5f, 0, 0.5f, 1)))).putExtra("video length", 15000)).setup();
        a = c.get();
        store = new ProjectStore(a);
        // Polls until the second pane view exists.
        await(() -> pane(1) != null);
    }

    private ImageView pane(int i) {
        // Panes are children of main_rl by index, and an index past the last child gives null.
        return (ImageView) ((RelativeLayout) a.findViewById(R.id.main_rl)).getChildAt(i);
    }

    private IntentForResult tap(int i) {
        pane(i).performClick();
        idle();
        // Null when the tap started nothing for a result.
        return shadowOf(a).getNextStartedActivityForResult();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        idle();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Checks first, then gives up after 300 rounds of 50 ms, about 15 s.
        for (int t = 0; !done.call(); t++) {
            assertTrue(t < 300);
            Thread.sleep(50);
            idle();
        }
    }

    private Intent next(Class<?> screen) throws Exception {
        Intent[] i = {null};
        // Intents for other screens polled along the way are consumed and dropped.
        await(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null && i[0].getComponent().getClassName().equals(screen.getName()));
        return i[0];
    }

    // Records a 1 s clip with a 440 Hz tone into pane i; bare: without a thumbnail
    private String capture(int i, boolean bare) throws Exception {
        pane(i).performClick();
        AlertDialog ask = dialog();
        // The first tap on an empty pane may ask about audio; No goes straight to capture.
        if (ask != null && ask.isShowing()) click(ask, BUTTON_NEGATIVE);
        IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        String path = AppConfig.publicTmpDirectory + StorageUtil.createUniqueName(".mp4");
        // A 320x240 test pattern with a 440 Hz tone, cut to 1 s.
        assertEquals(0, new ProcessBuilder(("ffmpeg -v error -f lavfi -i testsrc=size=320x240:rate=15"
                + " -f lavfi -i sine=frequency=440 -t 1 " + path).split(" ")).start().waitFor());
        // Without this metadata and frame, the retriever has no thumbnail to give for the clip.
        if (!bare) {
            addMetadata(path, METADATA_KEY_VIDEO_WIDTH, "320");
            addMetadata(path, METADATA_KEY_VIDEO_HEIGHT, "240");
            addMetadata(path, METADATA_KEY_DURATION, "1000");
            Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.RED);
            // The frame sits at 500000 microseconds, halfway through the clip.
            addFrame(path, 500000, frame);
        }
        playable(path);
        // Counted before the result, so the wait can look for the new audio file at this index in
        // sorted order.
        int before = music().length;
        shadowOf(a).receiveResult(started.intent, RESULT_OK, new Intent().putExtra("component file path", path));
        // Waits for an AAC stream of about one second, whichever way ffprobe rounds it.
        await(() -> music().length > before && probe(music()[before]).matches("aac,(1\\.0|0\\.9).*"));
        return path;
    }

    private static void playable(String path) {
        var info = new ShadowMediaPlayer.MediaInfo(1000, 0);
        addMediaInfo(DataSource.toDataSource(path), info);
        // Registered under both the bare path and the file URI, so either form given to the player
        // resolves to 1000 ms.
        addMediaInfo(DataSource.toDataSource(Uri.fromFile(new File(path)).toString()), info);
    }

    private static File[] music() {
        File[] files = new File(AppConfig.publicMusicDirectory).listFiles();
        Arrays.sort(files);
        return files;
    }

    private static String probe(File file) throws Exception {
        return new String(new ProcessBuilder(("ffprobe -v error -show_entries stream=codec_name,duration -of csv=p=0 "
                + file).split(" ")).start().getInputStream().readAllBytes()).trim();
    }

    private static List<Object> extras(IntentForResult capture) {
        var i = capture.intent;
        // Missing extras show as "null", -1, -1, 0 and 0.
        return List.of(String.valueOf(i.getStringExtra("audio file path")), i.getIntExtra("audio start at", -1),
                i.getIntExtra("audio file type", -1), i.getIntExtra("video length", 0), i.getFloatExtra("aspect ratio", 0));
    }

    private static Object field(Object o, String name) throws Exception {
        // Looks only at fields declared on the object's own class, not on its superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void opensOnePanePerRegionWithBanner() throws Exception {
        open(null);
        LayoutParams lp = (LayoutParams) pane(1).getLayoutParams();
        // On the 320 screen the right pane is 140x300, placed at 170, 10.
        assertEquals(List.of(140, 300, 170, 10), List.of(lp.width, lp.height, lp.leftMargin, lp.topMargin));
        // The empty pane's image is 70 wide, half of 140.
        assertEquals(70, ((BitmapDrawable) pane(1).getDrawable()).getBitmap().getWidth());
        assertNull(pane(2));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ad_bottom).getVisibility());
        // With highlights disabled, the reopened editor hides the bottom banner.
        AppConfig.highlightDisabled = true;
        open(null);
        assertEquals(View.GONE, a.findViewById(R.id.ad_bottom).getVisibility());
    }

    @Test
    public void firstTapAsksForAudioOrCaptures() throws Exception {
        open(null);
        Class<?>[] screens = {PickAudioActivity.class, RecordAudioActivity.class, CaptureVideoActivity.class};
        IntentForResult started = null;
        // For which 0 and 1, Yes and then list item 0 or 1 open the pick or record screen with
        // request 1 or 2; for which 2, No opens capture with request 3.
        for (int which = 0; which < 3; which++) {
            pane(1).performClick();
            AlertDialog ask = dialog();
            assertEquals(a.getString(R.string.listening_msg), shadowOf(ask).getMessage());
            click(ask, which < 2 ? BUTTON_POSITIVE : BUTTON_NEGATIVE);
            if (which < 2) shadowOf(dialog()).clickOnItem(which);
            started = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(which + 1, started.requestCode);
            assertEquals(screens[which].getName(), started.intent.getComponent().getClassName());
        }
        // With no audio chosen, the capture intent carries no path, start 0, type 0, the 15000 ms
        // length, and aspect 0.5 for a half-width, full-height pane.
        assertEquals(List.of("null", 0, 0, 15000, 0.5f), extras(started));
    }

    @Test
    public void audioResultIsKept() throws Exception {
        open(null);
        Intent pick = new Intent().putExtra("audio file path", "/a.mp3").putExtra("audio start at", 2000);
        // A cancelled pick stores nothing, so the status stays -1.
        a.onActivityResult(1, RESULT_CANCELED, pick);
        assertEquals(-1, store.getProjectStatus());

        a.onActivityResult(1, RESULT_OK, pick);
        assertEquals(a.getString(R.string.audio_file_has_been_selected), ShadowToast.getTextOfLatestToast());
        assertEquals(1, store.getProjectStatus());
        // Once audio is chosen, a pane tap goes straight to capture with the path, the 2000 ms
        // start and type 1 for a picked file.
        assertEquals(List.of("/a.mp3", 2000, 1, 15000, 0.5f), extras(tap(0)));

        // A recorded file comes back without a start, which is then sent as 0, with type 2.
        a.onActivityResult(2, RESULT_OK, new Intent().putExtra("audio file path", "/b.aac"));
        assertEquals(List.of("/b.aac", 0, 2, 15000, 0.5f), extras(tap(0)));
    }

    @Test
    public void captureResultFillsThePane() throws Exception {
        open(null);
        // A cancelled capture leaves the project unsaved.
        a.onActivityResult(3, RESULT_CANCELED, null);
        assertEquals(-1, store.getProjectStatus());
        Object plus = pane(0).getDrawable();
        ClipRegion pane = ((List<ClipRegion>) field(a, "panes")).get(0);
        // Without a thumbnail, the pane keeps its empty image, Listen stays hidden and the pane
        // gets no source, although an audio file is still written.
        capture(0, true);
        assertSame(plus, pane(0).getDrawable());
        assertFalse(((MenuItem) field(a, "listenItem")).isVisible());
        assertNull(pane.sourcePath);

        String path = capture(0, false);
        assertEquals(1, store.getProjectStatus());
        Bitmap thumb = ((BitmapDrawable) pane(0).getDrawable()).getBitmap();
        // The red frame is scaled to the 140x300 pane, and its centre is red.
        assertEquals(List.of(140, 300, Color.RED), List.of(thumb.getWidth(), thumb.getHeight(), thumb.getPixel(70, 150)));
        assertTrue(((MenuItem) field(a, "listenItem")).isVisible());
        // With a clip stored, the other empty pane no longer asks about audio and goes straight to
        // capture.
        assertEquals(3, tap(1).requestCode);
        // The pane's audio is the second music file, because the bare capture wrote the first.
        assertEquals(List.of(path, music()[1].getPath()), List.of(pane.sourcePath, pane.outputPath));
    }

    @Test
    public void clipPaneOpensPreview() throws Exception {
        open(null);
        String path = capture(0, false);
        // Tapping a filled pane opens the preview for that clip instead of capture.
        IntentForResult p = tap(0);
        assertEquals(path, p.intent.getStringExtra("preview file path"));
        // A shorter 320x470 screen for the preview layout.
        AppConfig.screenHeight = 470;
        AppConfig.screenAspectRatio = 320 / 470f;
        PreviewVideoActivity preview = Robolectric.buildActivity(PreviewVideoActivity.class, p.intent).setup().get();
        assertEquals(-53, ((LayoutParams) preview.findViewById(R.id.view_3).getLayoutParams()).rightMargin);
        ((TextureView) preview.findViewById(R.id.ttv_preview)).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 426);
        // Runs what the surface callback posted; the preview's player must then be playing.
        idle();
        assertTrue(((MediaPlayer) field(preview, "mediaPlayer")).isPlaying());
        // Record in the preview returns OK, and the editor answers that result by starting capture
        // again with request 3.
        shadowOf(preview).clickMenuItem(R.id.action_record);
        assertEquals(RESULT_OK, shadowOf(preview).getResultCode());
        shadowOf(a).receiveResult(p.intent, RESULT_OK, new Intent());
        assertEquals(3, shadowOf(a).getNextStartedActivityForResult().requestCode);

        preview = Robolectric.buildActivity(PreviewVideoActivity.class, p.intent).setup().get();
        // Back returns a cancelled result, and the editor starts nothing on it.
        preview.onBackPressed();
        assertEquals(RESULT_CANCELED, shadowOf(preview).getResultCode());
        shadowOf(a).receiveResult(p.intent, RESULT_CANCELED, null);
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    @Test
    public void listenPlaysOneClipOrTheMixOfMore() throws Exception {
        open(null);
        capture(0, false);
        // The clip's extracted audio, registered as playable for the listen screen.
        String aac = music()[0].getPath();
        playable(aac);
        shadowOf(a).clickMenuItem(R.id.action_listen);
        Intent listen = next(PreListenAudioActivity.class);
        // With one clip, that clip's own audio is played as it is and no mix is made.
        assertEquals(aac, listen.getStringExtra("merged audio path"));
        PreListenAudioActivity pre = Robolectric.buildActivity(PreListenAudioActivity.class, listen).setup().get();
        idle();
        assertTrue(((MediaPlayer) field(pre, "mediaPlayer")).isPlaying());
        ((View) field(pre, "mediaController")).dispatchKeyEvent(new KeyEvent(0, KeyEvent.KEYCODE_BACK));
        // Back on the media controller finishes the listen screen.
        assertTrue(pre.isFinishing());

        capture(1, false);
        shadowOf(a).clickMenuItem(R.id.action_listen);
        // Two clips need a mix, which runs behind a progress dialog.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        File mix = new File(next(PreListenAudioActivity.class).getStringExtra("merged audio path"));
        assertTrue(probe(mix).startsWith("aac,"));
        // Two clip audio files plus the mix.
        assertEquals(3, music().length);
        assertTrue(progress.getProgress() > 50);
        assertFalse(progress.isShowing());

        // A mix that fails (a clip's audio is gone) plays nothing and is not used
        music()[0].delete();
        while (shadowOf(a).getNextStartedActivity() != null) ;
        shadowOf(a).clickMenuItem(R.id.action_listen);
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(a).getNextStartedActivity());
        // A failed mix must leave the audio marked as not merged.
        assertFalse((boolean) field(a, "audioMerged"));
    }

    @Test
    public void colourDialogOkSetsBackground() throws Exception {
        open(null);
        shadowOf(a).clickMenuItem(R.id.action_change_bgcolor);
        AlertDialog picker = dialog();
        View square = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
        // Touches the top-right corner of the saturation-brightness square; the test expects that
        // touch to give pure red.
        square.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, square.getWidth(), 0, 0));
        click(picker, BUTTON_POSITIVE);
        // OK stores the colour and paints the panes' container with it.
        assertEquals(Color.RED, store.getColorSetting());
        assertEquals(Color.RED, ((ColorDrawable) a.findViewById(R.id.main_rl).getBackground()).getColor());
    }

    @Test
    public void pauseSavesForRestart() throws Exception {
        open(null);
        String path = capture(0, false);
        a.onActivityResult(1, RESULT_OK, new Intent().putExtra("audio file path", "/a.mp3").putExtra("audio start at", 2000));
        // Pausing stores the clip together with the chosen audio.
        c.pause();
        Intent edit = new Intent(); // as NavigationActivity opens it on a stored status
        // Create tapped, then paused, while the stored project still loads: it stays as stored
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        c = Robolectric.buildActivity(EditVideoActivity.class, edit).setup();
        shadowOf(c.get()).clickMenuItem(R.id.action_create);
        c.pause();
        // Restores normal task execution for the reopen below.
        ShadowPausedAsyncTask.reset();
        // An empty intent makes open restore the stored project instead of the two default panes.
        open(edit);
        // The thumbnail comes back at the full pane width.
        assertEquals(140, ((BitmapDrawable) pane(0).getDrawable()).getBitmap().getWidth());
        assertEquals(path, tap(0).intent.getStringExtra("preview file path"));
        assertEquals(List.of("/a.mp3", 2000, 1, 15000, 0.5f), extras(tap(1)));

        // Status 2 makes a reopened editor go straight to playing the finished video.
        store.setProjectStatus(2);
        open(edit);
        assertTrue(next(PlayVideoActivity.class).getStringExtra("acapella file path").startsWith(AppConfig.publicVideoDirectory));
    }

    @Test
    public void backAsksAndYesClearsTheProject() throws Exception {
        open(null);
        // One file in each directory that Yes should clear.
        new File(AppConfig.publicTmpDirectory, "t.mp4").createNewFile();
        new File(AppConfig.publicMusicDirectory, "m.aac").createNewFile();
        a.onBackPressed();
        click(dialog(), BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());
        a.onBackPressed();
        click(dialog(), BUTTON_POSITIVE);
        // Yes empties the tmp and music directories, clears the status and returns to navigation.
        assertEquals(0, new File(AppConfig.publicTmpDirectory).list().length + music().length);
        assertEquals(-1, store.getProjectStatus());
        next(NavigationActivity.class);
        assertTrue(a.isFinishing());
    }

    @Test
    public void uncaughtErrorSaves() throws Exception {
        open(null);
        a.onActivityResult(1, RESULT_OK, new Intent().putExtra("audio file path", "/a.mp3"));
        boolean[] ran = {false};
        Field previous = AcapellaApplication.class.getDeclaredField("defaultExceptionHandler");
        previous.setAccessible(true);
        // Replaces the handler the application keeps as its previous one with a recorder, so the
        // test can see whether it is still called.
        previous.set(a.getApplication(), (Thread.UncaughtExceptionHandler) (t, e) -> ran[0] = true);
        // An exception on a new thread must lead to the project being stored and to the previous
        // handler being called.
        Thread thread = new Thread(() -> { throw new IllegalStateException(); });
        thread.start();
        thread.join();
        // The chosen audio path was saved when the thread died.
        assertEquals("/a.mp3", store.getProject().path);
        assertTrue(ran[0]);
    }
}
