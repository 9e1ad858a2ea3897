/*
 * Robolectric tests for the audio picker activity. On setup the activity asks for an
 * `ACTION_GET_CONTENT` audio pick. `pick()` answers that request with a file, MediaStore or
 * `FileProvider` Uri, or with a cancellation. The chosen file plays in a `MediaPlayer` with a
 * `MediaController`, and a start seek bar trims the playback start. Done returns the resolved path
 * and the start position. `audio()` writes a real two-second file with ffmpeg and registers a 2000
 * ms duration so the shadow player can prepare it; `open()` records every player the activity
 * creates.
 */
package com.garnevan.acapella.activity;

import static android.app.Activity.*;
import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.view.*;
import android.widget.*;

import androidx.core.content.FileProvider;

import com.garnevan.acapella.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import app.ui.AppConfig;
import util.StorageUtil;

@RunWith(RobolectricTestRunner.class)
public class PickAudioActivityTest {
    /**
     * The id of the progress bar inside the platform `MediaController` layout. It is used both to
     * find the controller's window and to drag its seek bar.
     */
    private static final int BAR = com.android.internal.R.id.mediacontroller_progress;
    /**
     * Every `MediaPlayer` created since `open()`, in order. The last entry is the live player
     * after a rebuild.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * The controller of the most recent `open()`, used to move that activity through pause, stop
     * and restart.
     */
    private ActivityController<PickAudioActivity> c;

    @Test
    public void picksPlaysTrimsAndReturnsPathAndStart() throws Exception {
        String path = audio(null);
        Activity a = pick(open(), Uri.fromFile(new File(path)));
        MediaPlayer player = players.get(0);
        MediaController mc = controller(a);
        // The controller must still be showing after `hide()`, while the player keeps playing.
        mc.hide();
        assertTrue(player.isPlaying() && mc.isShowing());
        TextView name = a.findViewById(R.id.tv_file_name);
        assertEquals(" " + path, "" + name.getText());
        assertTrue((name.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);

        SeekBar start = a.findViewById(R.id.sb_start);
        // For the 2000 ms clip the start bar runs from 0 to 1999.
        assertEquals(1999, start.getMax());
        // A tap at three quarters of the width lands near 1500 ms, which the label shows in whole
        // seconds as 0:01.
        drag(start, start.getWidth() * 3 / 4);
        int at = start.getProgress();
        assertEquals("0:01", ((TextView) a.findViewById(R.id.tv_value)).getText());
        assertTrue(player.getCurrentPosition() >= at);
        // Dragging the controller bar near its left edge still leaves playback at or after the
        // chosen start, so the trim start works as a lower bound.
        drag(mc.findViewById(BAR), 1);
        assertTrue(player.getCurrentPosition() >= at);

        a.findViewById(R.id.btn_done).performClick();
        assertEquals(RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(path, shadowOf(a).getResultIntent().getStringExtra("audio file path"));
        assertEquals(at, shadowOf(a).getResultIntent().getIntExtra("audio start at", -1));
    }

    @Test
    public void backInControllerAsksToKeepFile() throws Exception {
        Uri uri = Uri.fromFile(new File(audio(null)));
        // A fresh activity is used for each button. The back key on the controller, sent as a down
        // and up pair, asks whether to keep the file. Positive returns OK with the path; negative
        // returns canceled with no path.
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            Activity a = pick(open(), uri);
            // Counting before the key events proves that exactly one new dialog appears.
            int shown = ShadowDialog.getShownDialogs().size();
            MediaController mc = controller(a);
            mc.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            mc.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(a.getString(R.string.pick_this_file), shadowOf(d).getMessage());
            d.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            boolean yes = button == AlertDialog.BUTTON_POSITIVE;
            assertEquals(yes ? RESULT_OK : RESULT_CANCELED, shadowOf(a).getResultCode());
            assertEquals(yes ? uri.getPath() : null, shadowOf(a).getResultIntent().getStringExtra("audio file path"));
        }
    }

    @Test
    public void cancelledPicks() throws Exception {
        // A null Uri answers the picker with `RESULT_CANCELED`, and the activity finishes
        // canceled.
        Activity a = pick(open(), null);
        assertTrue(a.isFinishing() && shadowOf(a).getResultCode() == RESULT_CANCELED);

        a = open();
        // OK without data toasts and cancels.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, RESULT_OK, new Intent());
        assertEquals(a.getString(R.string.cannot_select_audio), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing() && shadowOf(a).getResultCode() == RESULT_CANCELED);

        // A content Uri, as the system picker gives
        a = open();
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, "song.m4a");
        row.put(MediaStore.MediaColumns.RELATIVE_PATH, "Music/");
        Uri uri = a.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
        // The audio is written at the path that `StorageUtil` resolves for the MediaStore row, so
        // the activity finds it there.
        String path = audio(StorageUtil.getPath(a, uri));
        TextView name = pick(a, uri).findViewById(R.id.tv_file_name);
        // Tapping the name starts the picker again, and `pick()` checks for that request.
        // Cancelling it while the activity is stopped keeps the earlier file and does not finish
        // the activity.
        name.performClick();
        c.pause().stop();
        pick(a, null);
        c.restart().resume();
        assertFalse(a.isFinishing());
        assertEquals(" " + path, "" + name.getText());
        assertTrue(players.get(players.size() - 1).isPlaying());
        // Left and come back: the released player is rebuilt
        c.pause().stop().restart().resume();
        drag(a.findViewById(R.id.sb_start), 5);
        assertTrue(players.get(players.size() - 1).isPlaying());

        // A file that can't be prepared
        File bad = File.createTempFile("bad", ".m4a");
        // Preparing this data source throws `IOException`, which must end in the toast and a
        // canceled result.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad.getPath()), new java.io.IOException());
        a = pick(open(), Uri.fromFile(bad));
        assertEquals(a.getString(R.string.cannot_select_audio), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing() && shadowOf(a).getResultCode() == RESULT_CANCELED);
    }

    @Test
    public void documentWithoutDataColumnIsCopiedToTmp() throws Exception {
        // The app's FileProvider answers only name and size and opens the file, as document providers do
        File song = new File(audio(null));
        Activity a = open();
        // Uses the app's `FileProvider` authority.
        Uri uri = FileProvider.getUriForFile(a, "com.garnevan.acapella.provider", song);
        // Any path plays; a null one throws, as on a device
        DataSource none = DataSource.toDataSource((String) null);
        ShadowMediaPlayer.setMediaInfoProvider(s -> s.equals(none) ? null : new ShadowMediaPlayer.MediaInfo(2000, 0));
        pick(a, uri);
        assertTrue(players.get(0).isPlaying());
        SeekBar start = a.findViewById(R.id.sb_start);
        drag(start, start.getWidth() / 2);
        a.findViewById(R.id.btn_done).performClick();
        Intent result = shadowOf(a).getResultIntent();
        String path = result.getStringExtra("audio file path");
        assertTrue(path.startsWith(AppConfig.tmpDirectory));
        assertArrayEquals(Files.readAllBytes(song.toPath()), Files.readAllBytes(new File(path).toPath()));
        // The returned start equals the bar's progress, and that progress is above zero after the
        // tap at the middle.
        assertTrue(start.getProgress() > 0 && result.getIntExtra("audio start at", -1) == start.getProgress());

        File gone = new File(song + ".gone");
        // A Uri for a file that does not exist resolves to no path.
        assertNull(StorageUtil.getPath(a, FileProvider.getUriForFile(a, "com.garnevan.acapella.provider", gone)));
    }

    private Activity open() {
        // The listener is registered before the build, so the player created during `setup()` is
        // recorded.
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
        return (c = Robolectric.buildActivity(PickAudioActivity.class, new Intent()).setup()).get();
    }

    private Activity pick(Activity a, Uri uri) {
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT + " audio/*", picker.getAction() + " " + picker.getType());
        shadowOf(a).receiveResult(picker, uri == null ? RESULT_CANCELED : RESULT_OK, uri == null ? null : new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static String audio(String path) throws Exception {
        // Without a path a temp file is created; otherwise the given path is used and its parent
        // directories are created. ffmpeg must be on the PATH to write the 2-second sine tone.
        File f = path == null ? File.createTempFile("pick", ".m4a") : new File(path);
        f.getParentFile().mkdirs();
        f.deleteOnExit();
        new ProcessBuilder("ffmpeg", "-y", "-v", "quiet", "-f", "lavfi", "-i", "sine=d=2", f.getPath()).start().waitFor();
        // The shadow player can prepare only sources that have registered media info; this one
        // lasts 2000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        return f.getPath();
    }

    private static MediaController controller(Activity a) {
        // The controller lives in its own window, the last one added. The loop climbs from its
        // progress bar up to the `MediaController`.
        List<View> w = ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
        View v = w.get(w.size() - 1).findViewById(BAR);
        while (!(v instanceof MediaController)) v = (View) v.getParent();
        return (MediaController) v;
    }

    private static void drag(View v, int x) {
        // Down and up at the same x and time, at the vertical centre, make a tap, so a seek bar
        // jumps to x.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(obtain(t, t, ACTION_DOWN, x, v.getHeight() / 2, 0));
        v.dispatchTouchEvent(obtain(t, t, ACTION_UP, x, v.getHeight() / 2, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
