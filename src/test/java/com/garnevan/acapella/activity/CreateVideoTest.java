/*
 * Tests the editor's Create and Listen paths end to end on real media. A class setup shells out to
 * ffmpeg to make rotated landscape clips with known tones, along with files that are no video.
 * Each test saves a project through ProjectStore, opens EditVideoActivity on it with open or
 * editor, and polls with waitFor, idling the main looper and sleeping until the expected screen,
 * dialog or toast appears. Results are checked three ways: with ffprobe and ffmpeg on the output
 * file, with the log lines the app writes under its tag, and with the private filter-graph builder
 * called by reflection.
 */
package com.garnevan.acapella.activity;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;

import com.garnevan.acapella.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.*;
import java.util.function.BooleanSupplier;

import app.clip.*;
import app.ui.*;
import app.video.VideoComposer;
import util.StorageUtil;

@RunWith(RobolectricTestRunner.class)
public class CreateVideoTest {
    /**
     * Shared by every test in the class and removed in cleanUp.
     */
    private static final String DIR = "/tmp/h6clips/";
    /**
     * The real width, restored after each test because setUp sets 480, the side of the square
     * output.
     */
    private final int size = AppConfig.screenWidth;
    private final ProjectStore store = new ProjectStore(RuntimeEnvironment.getApplication());

    @BeforeClass
    public static void clips() throws Exception {
        // landscape with a rotation tag, as phones record; audio as the editor extracts it
        for (String c : new String[]{"a testsrc=r=25 440 2", "b color=red 1500 1.5"}) {
            String[] p = c.split(" ");
            String f = DIR + p[0];
            // Makes name0.mp4, copies it to name.mp4 with only a rotate tag added, and extracts
            // its audio unchanged to name.aac. x.mp4 and x.aac hold only a line of text.
            sh("mkdir -p " + DIR + "; ffmpeg -y -f lavfi -i " + p[1] + ":s=320x240 -f lavfi -i sine=" + p[2] + " -t " + p[3] + " " + f
                    + "0.mp4 && ffmpeg -y -i " + f + "0.mp4 -c copy -metadata:s:v:0 rotate=90 " + f + ".mp4 && ffmpeg -y -i " + f
                    + ".mp4 -vn -acodec copy " + f + ".aac; echo x > " + DIR + "x.mp4; cp " + DIR + "x.mp4 " + DIR + "x.aac");
        }
    }

    @Before
    public void setUp() {
        StorageUtil.prepareStorage();
        // The output is a square of this width, as the 480,480 probe shows.
        AppConfig.screenWidth = 480;
    }

    @After
    public void tearDown() {
        AppConfig.screenWidth = size;
    }

    @AfterClass
    public static void cleanUp() throws Exception {
        sh("rm -r " + DIR);
    }

    @Test
    public void createMakesMixedSquareVideo() throws Exception {
        // Two panes: a on the left, b on the right.
        Activity editor = editor("a", "b");
        // Taken right after Create, so this same progress dialog can be checked once it closes.
        Dialog progress = ShadowDialog.getLatestDialog();
        Intent play = started(editor);
        String out = play.getStringExtra("acapella file path");
        assertEquals(PlayVideoActivity.class, Class.forName(play.getComponent().getClassName()));
        assertTrue(out.matches(AppConfig.publicVideoDirectory + "\\d+\\.mp4"));
        // Status 2 is also what makes a reopened editor go straight to playback.
        assertEquals(2, store.getProjectStatus());
        assertEquals(100, ((ProgressDialog) progress).getProgress());
        waitFor(() -> !progress.isShowing());

        // The shortest clip, b, is 1.5 s, so the duration must read 1.4 or 1.5 followed by any
        // digits.
        assertTrue(new String(sh("ffprobe -v error -select_streams v -show_entries stream=width,height:format=duration -of csv=p=0 " + out)).matches("480,480\n1.[45]\\d*\n"));
        // Filtering three times in each direction isolates one tone: 440 Hz passes the 800 Hz
        // lowpass, and 1500 Hz passes the 1000 Hz highpass. A mean volume above -40 dB shows that
        // tone is in the mix.
        for (String band : new String[]{"lowpass=800", "highpass=1000"}) { // both tones
            String v = new String(sh("ffmpeg -i " + out + " -af " + band + "," + band + "," + band + ",volumedetect -f null - 2>&1 | grep -o 'n_volume: [-0-9]*'"));
            // substring(10) skips the ten characters of "n_volume: " to reach the number.
            assertTrue(v, Integer.parseInt(v.substring(10).trim()) > -40);
        }
        // red clip right, white frame and watermark
        byte[] f = sh("ffmpeg -v 0 -ss 0.5 -i " + out + " -frames:v 1 -f rawvideo -pix_fmt rgb24 -");
        // "100" means red only; x 360 lies in b's right half.
        assertEquals("100", rgb(f, 360, 200));
        // The pixel one column in from the left edge.
        assertEquals("111", rgb(f, 1, 240));
        int white = 0;
        // Scans a 220x30 block from (250,440) to (469,469) near the bottom-right corner, counting
        // white pixels.
        for (int i = 0; i < 6600; i++) if (rgb(f, 250 + i % 220, 440 + i / 220).equals("111")) white++;
        assertTrue(white > 200);
    }

    @Test
    public void createStopsOnEmptyPaneShortNoOrFailure() throws Exception {
        // The second pane has no clip.
        Activity editor = editor("a", null);
        assertEquals(editor.getString(R.string.select_video_please), ShadowToast.getTextOfLatestToast());
        // Both panes, the empty one included, remain in the stored project.
        assertEquals(2, store.getProject().segments.size());

        // s has no file and is registered as only 500 ms long, so the editor asks before going on.
        editor = editor("a", "s");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Still the latest dialog, so answering No brought up no progress dialog.
        assertSame(ask, ShadowDialog.getLatestDialog());

        editor = editor("a", "x"); // a stage fails: x is no video
        String failed = editor.getString(R.string.create_video_unsuccessfully);
        // Waits until the failure toast is showing and the progress dialog has closed.
        waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()) && !ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(editor).getNextStartedActivity());
    }

    @Test
    public void audioIsOwnOrPremixed() throws Exception {
        // With a single clip, its own extracted audio goes into the final merge.
        started(editor("b"));
        assertTrue(merged(DIR + "b.aac"));

        Activity editor = open("a", "b");
        // Listen with two clips makes a premix first, and Create must then merge that premix.
        shadowOf(editor).clickMenuItem(R.id.action_listen);
        String premix = started(editor).getStringExtra("merged audio path");
        shadowOf(editor).clickMenuItem(R.id.action_create);
        started(editor);
        assertTrue(merged(premix));
    }

    @Test
    public void graphCropsAndChainsOverlays() throws Exception {
        store.setColorSetting(0xFF3366CC);
        List<Track> tracks = new ArrayList<>();
        // Each row is x, y, width and height as fractions of the square: the top-left quarter, the
        // right half and the bottom half.
        for (float[] r : new float[][]{{0, 0, .5f, .5f}, {.5f, 0, .5f, 1}, {0, .5f, 1, .5f}})
            tracks.add(new Track(0, new ClipRegion(r[0], r[1], r[2], r[3])));
        tracks.get(0).setVideoPath(DIR + "a.mp4");
        // Calls the private builder directly, so the filter graph text can be checked without
        // running ffmpeg.
        String cmd = ReflectionHelpers.callInstanceMethod(new VideoComposer(open("a"), 1, tracks, "o"), "buildVideoCommand");
        // The crops fit a 240x320 upright source. The 240x240 square is offset (320 - 240) / 2 =
        // 40 down. The 240x480 half takes 320 x 0.5 = 160 wide at (240 - 160) / 2 = 40. The
        // 480x240 half takes 240 / 2 = 120 high at (320 - 120) / 2 = 100. The overlays chain base
        // into [3] into [4], each placed at its region fraction times 480.
        assertTrue(cmd, cmd.contains("[0:v] crop=240:240:0:40, ") && cmd.contains("color=#3366CC@1.0 [0];[1:v] crop=160.0:320:40.0:0, ")
                && cmd.contains("[2:v] crop=240:120.0:0:100.0, setpts=PTS-STARTPTS, scale=480x240, ") && cmd.contains("[base][0] overlay=shortest=1 [3]; "
                + "[3][1] overlay=shortest=1:x=240.0:y=0.0 [4]; [4][2] overlay=shortest=1:x=0.0:y=240.0, drawtext="));
    }

    /** The editor on a saved project: panes side by side with the named clips (null: none). */
    private EditVideoActivity open(String... clips) throws Exception {
        ArrayList<ClipRegion> panes = new ArrayList<>();
        for (String c : clips) {
            // Pane k of n starts at x = k/n and spans 1/n of the width and the full height.
            ClipRegion pane = new ClipRegion((float) panes.size() / clips.length, 0, 1f / clips.length, 1);
            if (c != null) {
                pane.sourcePath = DIR + c + ".mp4";
                pane.outputPath = DIR + c + ".aac";
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file://" + pane.sourcePath),
                        new ShadowMediaPlayer.MediaInfo(c.equals("a") ? 2000 : c.equals("s") ? 500 : 1500, 0));
                ShadowMediaMetadataRetriever.addMetadata(pane.sourcePath, METADATA_KEY_VIDEO_WIDTH, "320");
                ShadowMediaMetadataRetriever.addMetadata(pane.sourcePath, METADATA_KEY_VIDEO_HEIGHT, "240");
            }
            panes.add(pane);
        }
        // Saved with status 1, so an editor built without an intent restores this project.
        store.saveProject(new ProjectStore.ProjectData(panes, 6000, AppConfig.publicVideoDirectory + StorageUtil.createUniqueName(".mp4"), null, 0, 0));
        store.setProjectStatus(1);
        EditVideoActivity editor = Robolectric.buildActivity(EditVideoActivity.class).setup().get();
        waitFor(() -> editor.findViewById(1000000) != null);
        return editor;
    }

    private Activity editor(String... clips) throws Exception {
        Activity editor = open(clips);
        // Clears the stored project after the editor has loaded it, so whatever is stored
        // afterwards comes from the Create path.
        store.saveProject(null);
        shadowOf(editor).clickMenuItem(R.id.action_create);
        return editor;
    }

    private static Intent started(Activity editor) throws Exception {
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda hand back the intent it polled.
        waitFor(() -> (next[0] = shadowOf(editor).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Searches the app's log for the merge command and checks which audio file it was given as an
     * input.
     */
    private static boolean merged(String audio) {
        return ShadowLog.getLogsForTag("Acapella").stream().anyMatch(l -> l.msg.startsWith("merge Audio/Video") && l.msg.contains(" -i " + audio + " "));
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        boolean ok = false;
        // At most 1200 rounds of 50 ms, about a minute, idling the main looper between checks; the
        // assert fails if the condition never held.
        for (int i = 0; i < 1200 && !(ok = done.getAsBoolean()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(ok);
    }

    private static String rgb(byte[] f, int x, int y) {
        int i = (y * 480 + x) * 3;
        // Takes the top bit of each channel, which is 1 when the byte is 128 or more. For example,
        // 0xFF is -1 as a Java byte, -1 >> 7 is -1, and & 1 gives 1.
        return "" + (f[i] >> 7 & 1) + (f[i + 1] >> 7 & 1) + (f[i + 2] >> 7 & 1);
    }

    private static byte[] sh(String cmd) throws Exception {
        // stderr is merged into the returned bytes and the exit code is not checked; readAllBytes
        // returns once the shell closes its output.
        return new ProcessBuilder("sh", "-c", cmd).redirectErrorStream(true).start().getInputStream().readAllBytes();
    }
}
