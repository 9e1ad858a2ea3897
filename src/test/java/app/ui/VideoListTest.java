/*
 * Drives the video list tab of NavigationActivity under Robolectric against real files in
 * AppConfig.publicVideoDirectory. Before each test, ffmpeg writes a one-second clip and the copies
 * get fixed modification times. ShadowMediaMetadataRetriever is given metadata and a coloured
 * frame for the files that should appear, and clean() wipes the folder and resets cached
 * singletons between tests. row() opens the tab once per test, waits for the listing to reach a
 * row count, lays the list out and returns one row; the tests then tap its buttons and check
 * files, intents, dialogs and toasts.
 */
package app.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garnevan.acapella.R;
import com.garnevan.acapella.activity.NavigationActivity;
import com.garnevan.acapella.billing.BillingDataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import app.layoutpicker.LayoutSelectFragment;
import app.layoutpicker.VideoFragment;
import util.StorageUtil;

@RunWith(RobolectricTestRunner.class)
public class VideoListTest {
    /**
     * The folder the app lists; clean() empties it, and only missingFolderShowsNoVideo deletes the
     * folder itself.
     */
    private final File dir = new File(AppConfig.publicVideoDirectory);
    /**
     * Built lazily by row() on its first call and kept for the rest of the test, so later calls
     * only find the list again.
     */
    private Activity activity;
    private RecyclerView list;

    @Before
    public void makeVideos() throws Exception {
        // Runs the @After cleanup first as well, so files left by an earlier run cannot change the
        // row count.
        clean();
        // Needs ffmpeg on the path; waitFor() blocks until the clip is written, because the copies
        // below read it.
        new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=5",
                "-t", "1", dir + "/a.mp4").inheritIO().start().waitFor();
        // names with the mtime order 9, 8, 7, 5; d.mp4 has no thumbnail, so gets no row
        String[] names = {"B.MP4", "d.mp4", "c.mp4"};
        for (int i = 0; i < 3; i++) {
            Files.copy(new File(dir, "a.mp4").toPath(), new File(dir, names[i]).toPath());
            // For i = 0, 1, 2 this gives 900000, 800000 and 700000 ms, all newer than a.mp4 set
            // below.
            new File(dir, names[i]).setLastModified((9 - i) * 100000L);
        }
        new File(dir, "a.mp4").setLastModified(500000L);
        // Neither this text file nor the dangling symbolic link below may produce a row, which the
        // count of 3 checks.
        new File(dir, "notes.txt").createNewFile();
        Files.createSymbolicLink(new File(dir, "gone.mp4").toPath(), new File(dir, "nowhere").toPath());
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        String[] shown = {"B.MP4", "c.mp4", "a.mp4"};
        for (int i = 0; i < 3; i++) {
            String path = dir + "/" + shown[i];
            // Metadata is registered only for the three files expected as rows, under paths built
            // from dir.
            ShadowMediaMetadataRetriever.addMetadata(path, 18, "160");
            ShadowMediaMetadataRetriever.addMetadata(path, 19, "120");
            // the adapter asks for the duration by the folder's name + "/" + file name
            ShadowMediaMetadataRetriever.addMetadata(path, 9, "65000");
            ShadowMediaMetadataRetriever.addMetadata(AppConfig.publicVideoDirectory + "/" + shown[i], 9, "65000");
            Bitmap frame = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
            frame.eraseColor(colors[i]);
            // 32500000 µs is 32.5 s, half of the 65000 ms duration registered above; the shadow
            // has this frame only at that time.
            ShadowMediaMetadataRetriever.addFrame(path, 32500000L, frame);
        }
    }

    @After
    public void clean() throws Exception {
        // Called first so the folder exists before listFiles(), which returns null for a missing
        // folder.
        StorageUtil.prepareStorage();
        for (File f : dir.listFiles()) {
            f.delete();
        }
        // Each of these classes keeps a static field named instance; setting it to null makes the
        // next activity build new objects instead of reusing ones tied to a destroyed activity.
        for (Class<?> c : new Class<?>[]{LayoutSelectFragment.class, VideoFragment.class, BillingDataSource.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /**
     * Returns child i of the laid-out list after asserting that the adapter holds exactly rows
     * items; the result can be null where there is no child at i, as with 0 rows.
     */
    private View row(int rows, int i) throws Exception {
        if (activity == null) {
            activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
            // Tab index 1 is the video list; the recycler view is only found after this selection.
            activity.getActionBar().setSelectedNavigationItem(1);
        }
        list = activity.findViewById(R.id.my_recycler_view);
        // Polls up to 200 times at 10 ms, about two seconds, idling the main looper so that
        // results posted from the listing are applied, and stops early once the count reaches
        // rows.
        for (int t = 0; t < 200 && list.getAdapter().getItemCount() < rows; t++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more wait and idle lets any rows beyond the expected count arrive, so the equality
        // check below catches extra rows.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(0, 0);
        // Measure and layout make the RecyclerView create its child views; a height of 2000 px
        // leaves room for all three rows as children.
        list.layout(0, 0, 320, 2000);
        assertEquals(rows, list.getAdapter().getItemCount());
        return list.getChildAt(i);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsReadableMp4NewestFirst() throws Exception {
        row(3, 0);
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        String[] shown = {"B.MP4", "c.mp4", "a.mp4"};
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            assertEquals(shown[i], text(row, R.id.file_path));
            assertEquals("Duration: 01:05", text(row, R.id.tv_duration));
            // Every copy comes from a.mp4, so each row expects a.mp4's size in MiB with two
            // decimals; for example, 1572864 bytes shows as "Size: 1.50 MB".
            assertEquals(String.format("Size: %.02f MB", new File(dir, "a.mp4").length() / 1048576f), text(row, R.id.tv_size));
            Bitmap thumb = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.thumbnail)).getDrawable()).getBitmap();
            // The corner pixel keeps the registered frame's colour, which ties each thumbnail to
            // its own file, while the centre is expected to differ from it.
            assertEquals(colors[i], thumb.getPixel(0, 0));
            assertNotEquals(colors[i], thumb.getPixel(80, 60));
        }
        // The empty-folder message stays hidden when rows exist.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tv_no_video).getVisibility());
    }

    /** Counts retrievers made and not yet released. */
    @Implements(MediaMetadataRetriever.class)
    public static class OpenRetrievers extends ShadowMediaMetadataRetriever {
        /**
         * Static, so the test can read it without a handle on the shadow instances; it is set to 0
         * at the start of the test because it outlives each test.
         */
        static final AtomicInteger open = new AtomicInteger();

        @Implementation
        protected void __constructor__() {
            open.incrementAndGet();
        }

        @Implementation
        protected void release() {
            open.decrementAndGet();
        }
    }

    @Test
    @Config(shadows = OpenRetrievers.class)
    public void listingReleasesEachRetriever() throws Exception {
        OpenRetrievers.open.set(0);
        row(3, 0);
        // Zero means every retriever made during the listing was released.
        assertEquals(0, OpenRetrievers.open.get());
    }

    @Test
    public void viewMadeAgainWhileLoadingListsEachVideoOnce() throws Exception {
        row(3, 0);
        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        Fragment videos = VideoFragment.getInstance();
        for (int i = 0; i < 2; i++) {
            // commitNow() detaches and attaches at once, destroying and recreating the fragment's
            // view; doing it twice checks that a load started again does not add its rows to the
            // earlier ones.
            fm.beginTransaction().detach(videos).commitNow();
            fm.beginTransaction().attach(videos).commitNow();
        }
        // row() asserts exactly 3 rows, so duplicates fail there; the second row must still be
        // c.mp4.
        assertEquals("c.mp4", text(row(3, 1), R.id.file_path));
    }

    @Test
    public void missingFolderShowsNoVideo() throws Exception {
        // Only create() runs, so the folder can be removed before the list tab is first shown.
        ActivityController<NavigationActivity> c = Robolectric.buildActivity(NavigationActivity.class).create();
        assertNull(c.get().findViewById(R.id.my_recycler_view));
        clean();
        // clean() leaves the folder empty, which File.delete needs in order to remove it.
        dir.delete();
        activity = c.start().resume().visible().get();
        activity.getActionBar().setSelectedNavigationItem(1);
        // With 0 rows the polling loop ends at once, so only the single extra wait runs before the
        // count is checked.
        row(0, 0);
        // Listing must not create the folder again.
        assertFalse(dir.exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_no_video).getVisibility());
    }

    @Test
    public void tapOnThumbnailViewsTheFile() throws Exception {
        row(3, 0).findViewById(R.id.thumbnail).performClick();
        // The tap starts another activity, so the test reads the recorded intent.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());
        assertEquals("com.garnevan.acapella.provider", view.getData().getAuthority());
        assertTrue(view.getData().getPath().endsWith("/B.MP4"));
        // Without the read grant, the receiving app could not open the provider URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // the provider resolves it to the file: columns _display_name, _size
        try (Cursor c = activity.getContentResolver().query(view.getData(), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(new File(dir, "B.MP4").length(), c.getLong(1));
        }
    }

    @Test
    public void shareScansThenOffersChooser() throws Exception {
        row(3, 1).findViewById(R.id.btn_share).performClick();
        // Sharing first hands the file's path to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(dir + "/c.mp4"));
        Uri scanned = Uri.parse("content://media/external/video/media/7");
        ((VideoListAdapter) list.getAdapter()).scanCompletedListener.onScanCompleted(dir + "/c.mp4", scanned);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The stream must be the URI that the scan reported, not the file path.
        assertEquals(scanned, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * Clicks a row button, presses a button on the dialog it opened, and idles the looper so the
     * work triggered by that press finishes before the test asserts.
     */
    private AlertDialog tap(View row, int button, int dialogButton) {
        row.findViewById(button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(dialogButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void deleteAsksThenRemovesFileRowAndThumbnail() throws Exception {
        AlertDialog ask = tap(row(3, 0), R.id.btn_delete, AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.delete_msg), shadowOf(ask).getMessage());
        assertFalse(new File(dir, "B.MP4").exists());
        assertEquals(activity.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
        // row(2, 0) waits for the list to drop to two rows, which checks that the deleted row is
        // gone.
        View row = row(2, 0);
        assertEquals("c.mp4", text(row, R.id.file_path));
        Bitmap thumb = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.thumbnail)).getDrawable()).getBitmap();
        // Green is c.mp4's frame colour, so the first row's thumbnail moved with its file instead
        // of keeping B.MP4's red.
        assertEquals(Color.GREEN, thumb.getPixel(0, 0));
        // a file that is gone already cannot be deleted
        new File(dir, "c.mp4").delete();
        tap(row, R.id.btn_delete, AlertDialog.BUTTON_POSITIVE);
        // A failed delete shows its own toast and leaves the row listed, as the next line checks.
        assertEquals(activity.getString(R.string.delete_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("c.mp4", text(row(2, 0), R.id.file_path));
    }

    @Test
    public void renameRenamesFileAndRowAndCancelCloses() throws Exception {
        row(3, 0).findViewById(R.id.btn_edit).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.project_name_et);
        // The field starts with the current name without its extension.
        assertEquals("B", field.getText().toString());
        field.setText("my clip-2");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // The new name gets ".mp4" in lower case even though the old file was "B.MP4"; the space
        // and hyphen are kept.
        assertTrue(new File(dir, "my clip-2.mp4").exists());
        assertFalse(new File(dir, "B.MP4").exists());
        assertEquals("my clip-2.mp4", text(row(3, 0), R.id.file_path));
        // Cancel on the second row's rename dialog closes it.
        assertFalse(tap(row(3, 1), R.id.btn_edit, AlertDialog.BUTTON_NEGATIVE).isShowing());
    }

    @Test
    public void renameRejectsEmptyNameSlashAndTakenName() throws Exception {
        row(3, 0).findViewById(R.id.btn_edit).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.project_name_et);
        for (String name : new String[]{"", "a/b"}) {
            field.setText(name);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Each invalid name keeps the dialog open, clears the field and shows the error as its
            // hint.
            assertTrue(dialog.isShowing());
            assertEquals("", field.getText().toString());
            assertEquals(activity.getString(R.string.filename_invalid), field.getHint().toString());
        }
        // the name of another video is taken: neither file is lost
        field.setText("c");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Renaming B to c would collide with c.mp4, so B.MP4 must still exist after the attempt.
        assertTrue(new File(dir, "B.MP4").exists());
    }
}
