/*
 * Builds and runs FFmpegKit commands that turn a list of tracks into one 480x480 tiled video with
 * a single audio track, showing progress in a dialog. startEncoding starts a chain of asynchronous
 * steps: an amix of the tracks' audio when needed, then a filter-graph encode that crops, scales,
 * borders and overlays each track's video on a canvas, then a merge of that video with the audio
 * into outputPath. Each completion callback starts the next step, and a failure at any step shows
 * a toast and dismisses the dialog. The constructor chosen decides whether the mix runs and how
 * encode progress is scaled.
 */
package app.video;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.widget.Toast;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.Log;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.Session;
import com.arthenica.ffmpegkit.Statistics;
import com.garnevan.acapella.R;
import com.garnevan.acapella.activity.EditVideoActivity;
import com.garnevan.acapella.activity.PlayVideoActivity;

import app.clip.Track;
import logging.AppLog;
import app.ui.AppConfig;
import app.ui.ProjectStore;
import util.StorageUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class VideoComposer {

    private EditVideoActivity activity;

    private ProjectStore projectStore;
    /**
     * List position i becomes FFmpeg input i in both the audio and video commands. Clip 0 also
     * sets the crop dimensions and sits at the bottom of the overlay stack.
     */
    private List<Track> clips;
    /**
     * Created only in startEncoding, and every callback uses it, so startEncoding must run first.
     */
    private ProgressDialog progressDialog;

    /**
     * Holds the mixed or supplied audio. In full mode with exactly one track, it is replaced by
     * that track's own audio path.
     */
    private String audioPath;
    /**
     * Written by the filter encode and read back as input 0 by the merge command.
     */
    private String videoPath;
    private String outputPath;

    private String colorHex;

    /**
     * Must be in the same unit as Statistics.getTime(), since progress is the ratio of the two.
     */
    private int totalDuration;

    /**
     * Sets the width of the encode progress band: 80 after the 19-point audio band (19 to 99), or
     * 99 when no mix runs (0 to 99).
     */
    private int progressScale;
    private boolean audioPremixed;

    public VideoComposer(EditVideoActivity activity, int durationInMili, List<Track> trackList, String fileOutPath) {
        this.activity = activity;
        totalDuration = durationInMili;
        clips = trackList;
        progressScale = 80;
        audioPremixed = false;

        outputPath = fileOutPath;
        projectStore = new ProjectStore(activity);
        // The mask keeps the low 24 bits, so a setting of 0xFF3366CC becomes "#3366CC", and %06X
        // pads 0xFF to "#0000FF".
        colorHex = String.format("#%06X", 0xFFFFFF & projectStore.getColorSetting());
        videoPath = AppConfig.publicTmpDirectory + StorageUtil.createUniqueName(".mp4");
        audioPath = AppConfig.publicMusicDirectory + StorageUtil.createUniqueName(".aac");
    }

    /**
     * Premixed mode uses the audio file the caller supplies, so no mix runs and the video encode
     * spans 0-99.
     */
    public VideoComposer(EditVideoActivity activity, int duration, List<Track> clips, String audioPath, String outputPath) {
        this.activity = activity;
        this.totalDuration = duration;
        this.audioPath = audioPath;
        this.videoPath = AppConfig.publicTmpDirectory + StorageUtil.createUniqueName(".mp4");
        this.clips = clips;
        progressScale = 99;
        audioPremixed = true;
        this.outputPath = outputPath;
        projectStore = new ProjectStore(activity);
        colorHex = String.format("#%06X", 0xFFFFFF & projectStore.getColorSetting());
    }

    /**
     * FFmpegKit calls its completion handlers on its own threads, while the toast and dialog
     * dismissal belong on the activity's UI thread.
     */
    private void showFailureOnUiThread() {
        activity.runOnUiThread(this::showFailureToast);
    }

    private void openResult() {
        progressDialog.dismiss();
        projectStore.setProjectStatus(2);

        // Two scan requests cover the file: a MediaScannerConnection scan with an empty listener,
        // and the scan broadcast. Neither is awaited before the player starts.
        MediaScannerConnection.scanFile(activity, new String[]{outputPath}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {

            }
        });
        Uri contentUri = Uri.fromFile(new File(outputPath));
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
        activity.sendBroadcast(scanIntent);

        Intent playIntent = new Intent(activity, PlayVideoActivity.class);
        // PlayVideoActivity must read the path under this exact extra key.
        playIntent.putExtra("acapella file path", outputPath);
        activity.startActivity(playIntent);
    }

    private String buildAudioMixCommand() {
        StringBuilder audioCommand = new StringBuilder("");

        // Input
        audioCommand.append(" -y");
        // Adds one -i per track in list order, so amix input k is the audio of clips.get(k).
        for (Track clip : clips) {
            audioCommand.append(" -i ").append(clip.getAudioPath());
        }

        // Output
        audioCommand
                .append(" -filter_complex")
                .append(" amix=inputs=")
                .append(clips.size())
                .append(":duration=first:dropout_transition=3")
                .append(" -strict")
                .append(" -2 ")
                .append(audioPath);
        return audioCommand.toString();
    }

    private String buildMergeCommand() {
        // Copies the video stream without re-encoding and encodes the first audio stream of input
        // 1 to AAC. -shortest stops the output when either stream ends.
        String cmd = "-y -i %s -i %s -shortest -c:v copy -c:a aac -map 0:v:0 -map 1:a:0 %s";
        return String.format(cmd, videoPath, audioPath, outputPath);
        // -y -i video.mp4 -i audio.aac -shortest -c:v copy -c:a aac -map 0:v:0 -map 1:a:0 output.mp4
    }

    private String buildVideoCommand() {
        StringBuilder videoCommand = new StringBuilder("");

        // Input
        videoCommand.append(" -y");
        for (Track clip : clips) {
            videoCommand.append(" -i ").append(clip.getVideoPath());
        }

        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        // Only the first track's dimensions are read, and every track's crop uses them. An empty
        // clips list makes get(0) throw, and missing metadata returns null, which makes parseInt
        // throw NumberFormatException.
        mediaMetadataRetriever.setDataSource(clips.get(0).getVideoPath());
        // The height metadata is used as the input width and the width metadata as the input height
        int inWidth = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        int inHeight = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        // release() declares IOException here, so the call must be caught; a failure is only
        // printed.
        try {
            mediaMetadataRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        int outWidth = 480;
        int outHeight = 480;
        System.out.println("inHeight: " + inHeight + ", inWidth: " + inWidth + ", ouWidth: " + outWidth + ", outHeight: " + outHeight);
        // Filter
        videoCommand.append(" -filter_complex");
        // Double quotes keep the graph's spaces and semicolons in one argument when FFmpegKit
        // splits the command; nullsrc makes the blank canvas labeled [base]. The quote closes
        // later, before -c:v.
        videoCommand.append(" \"nullsrc=size=" + outWidth + "x" + outHeight + " [base]; ");

        for (int i = 0; i < clips.size(); i++) {
            Track track = clips.get(i);

            videoCommand.append("[" + i + ":v] ");

            // Region sizes are fractions of the canvas, so 0.5 by 1.0 gives a 240x480 target.
            float targetWidth = track.getClip().width * outWidth;
            float targetHeight = track.getClip().height * outHeight;


            // Each input is cropped, centered, to the target's aspect ratio. With inWidth 720 and
            // inHeight 1280, a square target gives crop=720:720:0:280, a 480x240 target gives
            // crop=720:360.0:0:460.0, and a 240x480 target gives crop=640.0:1280:40.0:0. The float
            // divisions append decimals.
            if (targetWidth == targetHeight) {
                videoCommand.append("crop=").append(inWidth).append(":").append(inWidth).append(":0:").append((inHeight - inWidth) / 2).append(", ");
            } else if (targetWidth > targetHeight) {
                videoCommand.append("crop=").append(inWidth).append(":").append(inWidth / (targetWidth / targetHeight)).append(":0:").append((inHeight - inWidth / (targetWidth / targetHeight)) / 2).append(", ");
            } else {
                videoCommand.append("crop=").append(inHeight / (targetHeight / targetWidth)).append(":").append(inHeight).append(":").append((inWidth - inHeight / (targetHeight / targetWidth)) / 2).append(":0").append(", ");
            }

            // Scale sizes are truncated to ints. The drawbox draws a 4-pixel border around the
            // whole scaled frame, and @1.0 makes it opaque.
            int scaledWidth = (int) targetWidth;
            int scaledHeight = (int) targetHeight;
            videoCommand
                    .append("setpts=PTS-STARTPTS, ") // reset timestamps
                    .append("scale=" + scaledWidth + "x" + scaledHeight + ", ")
                    .append("drawbox=x=0:y=0")
                    .append(":width=" + scaledWidth)
                    .append(":height=" + scaledHeight)
                    .append(":thickness=4")
                    .append(":color=" + colorHex + "@" + 1.0f)
                    .append(" ");

            // Labels [0] through [n-1] name the processed clips; the overlay chain numbers its
            // intermediates from [n] up, so no labels clash.
            videoCommand.append("[" + i + "];");
        }

        // Clip 0 is placed at the canvas origin, so its own x and y are not used. shortest=1 ends
        // each overlay when its shorter input ends.
        videoCommand.append("[base][0] overlay=shortest=1");

        // For n=3 this yields [base][0] overlay [3]; [3][1] overlay [4]; [4][2] overlay. Each
        // later clip lands on top of the earlier ones at its x and y times 480, so x=0.5 gives
        // 240.0.
        int n = clips.size();
        if (n > 1) {
            for (int i = 0; i < n - 1; i++) {
                videoCommand.append(" [" + (n + i) + "]; ");
                videoCommand.append("[" + (n + i) + "]");
                videoCommand.append("[" + (i + 1) + "] ");
                videoCommand.append("overlay=shortest=1:x=" + (clips.get(i + 1).getClip().x * outWidth) + ":y=" + (clips.get(i + 1).getClip().y * outHeight));
            }

        }

        // drawtext is chained onto the last overlay output and places the text 10 pixels from the
        // right and 8 from the bottom, using that font file path on the device.
        videoCommand.append(", drawtext=fontfile=/system/fonts/Roboto-Regular.ttf:");
        videoCommand.append("text=Acapella Maker:x=(w-text_w-10):y=(h-text_h -8):fontsize=28:fontcolor=white");
        // Closes the quoted graph, then encodes with libx264 into the temporary videoPath.
        videoCommand.append("\" -c:v");
        videoCommand.append(" libx264");
        videoCommand.append(" -strict");
        videoCommand.append(" -2 ").append(videoPath);
        return videoCommand.toString();
    }

    private void onMergeAudioVideoComplete(Session session, Session mergeSession) {
        // On success the bar reaches 100 before openResult dismisses the dialog.
        if (ReturnCode.isSuccess(mergeSession.getReturnCode())) {
            AppLog.log("Merge audio/video succeeded");

            progressDialog.setProgress(100);
            openResult();
        } else {
            AppLog.log("Merge audio/video failed");
            showFailureOnUiThread();
        }
    }

    private static void logMergeOutput(Log log) {
        AppLog.log("My log for video/audio: %s", log.getMessage());
    }

    /**
     * Passed as the merge's statistics callback, so the bar holds its last encode value until it
     * is set to 100.
     */
    private static void ignoreStatistics(Statistics statistics) {
    }

    private void onMergeVideoComplete(Session session) {
        if (ReturnCode.isSuccess(session.getReturnCode())) {
            AppLog.log("Merge video succeeded");

            AppLog.log("merge Audio/Video command: %s", buildMergeCommand());
            // The merge command is built twice, once for the log and once to run, and both calls
            // give the same string because the paths are fixed. The lambda carries the encode
            // session on to the final handler.
            FFmpegKit.executeAsync(buildMergeCommand(), mergeSession -> onMergeAudioVideoComplete(session, mergeSession), VideoComposer::logMergeOutput, VideoComposer::ignoreStatistics);
        } else {
            AppLog.log("Merge video failed");
            showFailureOnUiThread();
        }
    }

    private static void logFfmpegOutput(Log output) {
        AppLog.log("My log: %s", output.getMessage());
    }

    /**
     * Full mode maps statistics.getTime() / totalDuration onto 19-99; at one half that gives 0.5 * 80 +
     * 19 = 59. A totalDuration of 0 gives a float infinity, and the cast turns it into
     * Integer.MAX_VALUE.
     */
    private void updateVideoProgress(Statistics statistics) {
        AppLog.log("" + statistics.getTime());
        // Premixed mode has no 19 offset: at half the duration, 0.5 * 99 = 49.5, which truncates
        // to 49.
        int progress = audioPremixed
                ? (int) (((float) statistics.getTime() / totalDuration) * progressScale)
                : (int) ((((float) statistics.getTime() / totalDuration) * progressScale) + 19.0f);
        progressDialog.setProgress(progress);
    }

    private void onMergeAudioComplete(Session session) {
        if (ReturnCode.isSuccess(session.getReturnCode())) {
            AppLog.log("Merge audio succeeded");

            // The encode starts only after the mix succeeds, so its progress band follows the 0-19
            // audio band.
            runVideoEncode();
        } else {
            AppLog.log("Merge audio failed");
            showFailureOnUiThread();
        }
    }

    /**
     * Passed as the mix's log callback, so mix output is not logged.
     */
    private static void ignoreLog(Log log) {
    }

    private void updateAudioProgress(Statistics statistics) {
        // Maps mix time onto 0-19: at half the duration, 0.5 * 19 = 9.5, which truncates to 9.
        progressDialog.setProgress((int) ((((float) statistics.getTime() / totalDuration) * 19.0f)));
    }

    private void showFailureToast() {
        Toast.makeText(activity, R.string.create_video_unsuccessfully, Toast.LENGTH_LONG).show();
        progressDialog.dismiss();
    }

    private void runVideoEncode() {
        // Each build of the video command opens a MediaMetadataRetriever on the first clip again.
        AppLog.log("merge command: %s", buildVideoCommand());
        FFmpegKit.executeAsync(buildVideoCommand(), this::onMergeVideoComplete, VideoComposer::logFfmpegOutput, this::updateVideoProgress);
    }

    /**
     * Must run on the activity's UI thread, because it creates and shows the dialog that every
     * later step updates.
     */
    public void startEncoding() {

        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getText(R.string.video_is_encoding));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Only the success path or the failure toast dismisses the dialog.
        progressDialog.setCancelable(false);
        progressDialog.setMax(100);
        progressDialog.show();

        if (!audioPremixed) {
            // Any track count other than one, including zero, goes through the amix step first,
            // and the chain continues in onMergeAudioComplete.
            if (clips.size() != 1) {
                FFmpegKit.executeAsync(buildAudioMixCommand(), this::onMergeAudioComplete, VideoComposer::ignoreLog, this::updateAudioProgress);
                return;
            }
            // With one track there is nothing to mix, so that track's audio is used directly and
            // the bar jumps to 19 (51-32), the end of the audio band.
            this.audioPath = clips.get(0).getAudioPath();
            progressDialog.setProgress(51-32);

        }
        // Premixed mode, or full mode with one track, starts directly with the video encode.
        runVideoEncode();

    }
}
