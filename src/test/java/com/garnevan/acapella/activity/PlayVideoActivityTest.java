/*
 * Robolectric tests for the activity that plays a finished video. `play()` sets project status 2
 * and opens the activity with a file path. Preparing the video shows the controller; completion
 * only logs that the ad is not ready. The done and edit buttons and the three back-dialog buttons
 * each set a project status, and some of them return home or finish. Share runs the path through
 * the media scanner, replaced here by `Scanner`, and offers a chooser. Contact targets a mail app
 * or toasts when none can be started.
 */
package com.garnevan.acapella.activity;

import static android.app.AlertDialog.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;
import android.widget.*;

import com.garnevan.acapella.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import app.ui.ProjectStore;

@RunWith(RobolectricTestRunner.class)
public class PlayVideoActivityTest {
    private static final String PATH = "/sdcard/1.mp4";

    /** The scanner answers with a content Uri of the path. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        @Implementation
        protected static void scanFile(Context c, String[] p, String[] t, MediaScannerConnection.OnScanCompletedListener l) {
            l.onScanCompleted(p[0], Uri.parse("content://media" + p[0]));
        }
    }

    @Test
    public void playsWithControllerAndOnlyLogsOnCompletion() {
        PlayVideoActivity play = play();
        VideoView view = play.findViewById(R.id.vv_acapella);
        ShadowVideoView video = shadowOf(view);
        assertEquals(PATH, video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(play.getString(R.string.video_instruction) + " " + PATH, ((TextView) play.findViewById(R.id.tv_video_instruct)).getText() + "");
        MediaController controller = ReflectionHelpers.getField(view, "mMediaController");
        controller.setMediaPlayer(view); // as VideoView does once its player opens
        video.getOnPreparedListener().onPrepared(null);
        assertTrue(controller.isShowing());

        video.getOnCompletionListener().onCompletion(null);
        // Completion only writes this log line; it starts no activity.
        assertTrue(ShadowLog.getLogsForTag("Acapella").stream().anyMatch(l -> l.msg.equals("The interstitial ad wasn't ready yet.")));
        assertNull(shadowOf(play).getNextStartedActivity());
    }

    @Test
    public void doneEditAndBackChoicesSetStatusAndLeave() {
        // The first two choices are clicked as buttons. The other three are dialog buttons,
        // reached after back opens the dialog.
        int[] choices = {R.id.btn_done, R.id.btn_edit, BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL};
        for (int i = 0; i < 5; i++) {
            PlayVideoActivity play = play();
            if (i < 2) {
                play.findViewById(choices[i]).performClick();
            } else {
                play.onBackPressed();
                ShadowAlertDialog.getLatestAlertDialog().getButton(choices[i]).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            Intent home = shadowOf(play).getNextStartedActivity();
            // Expected project status for each choice, by index.
            assertEquals(new int[]{-1, 1, -1, 1, 2}[i], new ProjectStore(play).getProjectStatus());
            // Only done and the positive dialog button go home, with `NEW_TASK|CLEAR_TOP`. Only
            // the neutral button leaves the activity open.
            assertEquals(i == 0 || i == 2, home != null && home.getComponent().getClassName().endsWith(".NavigationActivity")
                    && home.getFlags() == (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            assertEquals(i < 4, play.isFinishing());
        }
    }

    @Test
    @Config(shadows = Scanner.class)
    public void shareOffersChooserWithScannedUri() {
        PlayVideoActivity play = play();
        play.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(play).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://media" + PATH), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void contactSendsToMailAppOrToasts() {
        PlayVideoActivity play = play();
        shadowOf(play).clickMenuItem(R.id.action_contact);
        Intent mail = shadowOf(play).getNextStartedActivity();
        // The mail intent is addressed to one fixed package, with `text/plain`.
        assertEquals("com.google.android.gm text/plain", mail.getComponent().getPackageName() + " " + mail.getType());
        assertArrayEquals(new String[] {"feedback@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // After this, starting an intent that nothing resolves fails, so the second contact only
        // toasts.
        shadowOf(play.getApplication()).checkActivities(true);
        shadowOf(play).clickMenuItem(R.id.action_contact);
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
    }

    /** Opened as the composer opens it, status 2. */
    private PlayVideoActivity play() {
        // The status is set before every build, so each choice starts from the same stored status.
        new ProjectStore(RuntimeEnvironment.getApplication()).setProjectStatus(2);
        return Robolectric.buildActivity(PlayVideoActivity.class, new Intent().putExtra("acapella file path", PATH)).setup().get();
    }
}
