/*
 * Runs the editing screen for a multi-pane video project. Each pane of a layout gets a thumbnail
 * and a Track, and tapping a pane leads to choosing backing audio, capturing a clip, or previewing
 * one already taken. Results come back through onActivityResult by request code, which stores the
 * clip, extracts its audio in the background and updates the thumb, track and pane together. The
 * listen action mixes clip audio with FFmpeg for a pre-listen, and create hands the tracks to
 * VideoComposer, using the mix only when the last one succeeded. Project state lives in
 * ProjectStore: onCreate loads it or starts it, and it is saved on pause, on create, and from the
 * application's crash listener.
 */
package com.garnevan.acapella.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.Statistics;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.garnevan.acapella.AcapellaApplication;
import com.garnevan.acapella.R;

import app.ui.AppConfig;
import app.ui.ProjectStore;

import app.clip.ClipRegion;
import app.clip.Track;

import app.video.ExtractAudioTask;
import app.video.VideoComposer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import logging.AppLog;

import util.StorageUtil;
import util.TimeFormatter;

public class EditVideoActivity extends Activity {
    private Context context;
    private ProjectStore projectStore;

    /**
     * Pane layout, taken from the launching intent for a new project or from the stored project.
     * It stays null until a stored project finishes loading.
     */
    private List<ClipRegion> panes;
    /**
     * Built by buildPaneViews in pane order, so index i of tracks, thumbViews and panes refers to
     * the same pane. It is null until then, which several handlers check.
     */
    private List<Track> tracks;
    private List<ImageView> thumbViews;

    /**
     * Backing audio chosen through the pick or record screens; null means none has been chosen.
     */
    private String audioPath = null;
    private int audioStartAt;
    /**
     * Set to 1 after picking an existing file and to 2 after recording; a new project holds 0
     * until either happens.
     */
    private int audioFileType = 0;
    private int videoLength;

    private String outputPath = null;
    /**
     * Audio handed to PreListenAudioActivity and, when audioMerged is true, to VideoComposer; set
     * by mixAudioClips.
     */
    private String mergedAudioPath;
    /**
     * True only after an FFmpeg mix succeeds. It is reset to false whenever a new clip is
     * captured, so an older mix is not used for the video.
     */
    private boolean audioMerged = false;

    /**
     * Pane whose preview or capture is in progress; onActivityResult uses it to pick the thumb and
     * track to update.
     */
    private int selectedIndex;
    private MenuItem listenItem;
    private ProgressBar loadingBar;
    /**
     * Currently loaded interstitial, or null when none has loaded or the last one was dismissed or
     * failed to show.
     */
    private InterstitialAd interstitialAd;
    private int pendingIndex;

    /**
     * Deletes the entries directly inside the directory; non-empty subdirectories are left, and
     * a path that is not a directory does nothing.
     */
    private void deleteFilesInDir(String directoryPath) {
        File directory = new File(directoryPath);
        if (directory.isDirectory()) {
            String[] files = directory.list();
            for (int i = 0; i < files.length; i++) {
                new File(directory, files[i]).delete();
            }
        }
    }

    /**
     * Uses the size measured in the last layout pass, so a view that has not been laid out yet
     * reports 0 by 0.
     */
    private Point getViewSize(ImageView thumbView) {
        int actualHeight = thumbView.getMeasuredHeight();
        int actualWidth = thumbView.getMeasuredWidth();

        return new Point(actualWidth, actualHeight);
    }

    private float getAspectRatio(int paneIndex) {
        ClipRegion selectedPane = panes.get(paneIndex);
        return selectedPane.width / selectedPane.height;
    }

    /**
     * Scales the bitmap so it covers the target box on both sides, then cuts away the centred
     * excess. Cross products are compared to avoid division. For example, a 512 by 384 thumb into
     * 200 by 200 gives 102400 > 76800, so the source is wider. It scales to 266 by 200
     * (512*200/384 in integer division) and the crop starts at x (266-200)/2 = 33.
     */
    private Bitmap cropBitmapToSize(Bitmap thumb, int newWidth, int newHeight) {

        // Scale and crop to fill view
        if (thumb.getWidth() * newHeight > thumb.getHeight() * newWidth) {
            int desiredWidth = thumb.getWidth() * newHeight / thumb.getHeight();
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(thumb, desiredWidth, newHeight, true);
            thumb = Bitmap.createBitmap(scaledBitmap, (scaledBitmap.getWidth() - newWidth) / 2, 0, newWidth, newHeight);
        } else {
            // A source as tall as or taller than the box fills the width exactly, and the extra
            // height is trimmed evenly from top and bottom.
            int desiredHeight = thumb.getHeight() * newWidth / thumb.getWidth();
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(thumb, newWidth, desiredHeight, true);
            thumb = Bitmap.createBitmap(scaledBitmap, 0, (scaledBitmap.getHeight() - newHeight) / 2, newWidth, newHeight);
        }

        return thumb;
    }

    /**
     * Opens a MediaPlayer on the file only to read its duration in milliseconds, then releases it.
     * Every call opens the file again.
     */
    private int getMediaDuration(String videoPath) {
        File videoFile = new File(videoPath);
        Uri videoUri = Uri.fromFile(videoFile);
        MediaPlayer mp = MediaPlayer.create(this, videoUri);
        int duration = mp.getDuration();
        mp.release();

        System.out.println("duration: " + duration);

        return duration;
    }

    /**
     * Durations come only from tracks that have a video, so the list can be shorter than
     * tracks.
     */
    private List<Integer> getClipDurations() {
        List<Integer> clipDurationList = new ArrayList<>();

        for (Track track : tracks) {
            String clipVideoPath = track.getVideoPath();

            if (clipVideoPath != null) {
                int clipDuration = getMediaDuration(clipVideoPath);
                clipDurationList.add(clipDuration);
            }
        }

        return clipDurationList;
    }

    /**
     * Rebuilds one thumb view and one Track per pane, in pane order, so tracks, thumbViews and
     * panes share indices and each Track's order equals its index.
     */
    private void buildPaneViews(int projectStatus) {
        tracks = new ArrayList<>();
        thumbViews = new ArrayList<>();

        RelativeLayout main_rl = findViewById(R.id.main_rl);

        main_rl.setBackgroundColor(projectStore.getColorSetting());

        // The pane area is a square whose side is the screen width, and every pane coordinate and
        // size is multiplied by this value.
        int scale = AppConfig.screenWidth;

        Bitmap addSign = BitmapFactory.decodeResource(getResources(), R.drawable.ic_add);

        main_rl.getLayoutParams().height = scale;//square: screen width, which the panes scale by

        for (int i = 0; i < panes.size(); i++) {
            ClipRegion pane = panes.get(i);
            // Set the pane view
            int paneWidth = (int) (pane.width * scale - 20.0F);
            int paneHeight = (int) (pane.height * scale - 20.0F);
            RelativeLayout.LayoutParams paneLayoutParams =
                    new RelativeLayout.LayoutParams(paneWidth, paneHeight);
            paneLayoutParams.leftMargin = (int) (pane.x * scale) + 10;
            paneLayoutParams.topMargin = (int) (pane.y * scale) + 10;

            // Min side of a pane view, prepare for ratio
            int side = Math.min(paneWidth, paneHeight);



            // Thumb
            ImageView thumbImageView = new ImageView(this);
            thumbImageView.setBackgroundColor(AppConfig.defaultColor);
            thumbImageView.setScaleType(ImageView.ScaleType.CENTER);
            // An empty pane shows the add icon at half its shorter side, centred and unscaled by
            // the CENTER scale type.
            thumbImageView.setImageBitmap(Bitmap.createScaledBitmap(addSign, side/2, side/2, true));

            // ID
            main_rl.addView(thumbImageView, paneLayoutParams);
            // The tag holds the pane index, which the click listener reads back to find the
            // matching Track. The id offset gives each pane view a distinct id.
            thumbImageView.setId(1000000 + i);
            thumbImageView.setTag(i);

            thumbImageView.setOnClickListener(paneClickListener);

            // The Track's order is the pane index i, which lookups elsewhere compare against.
            Track track = new Track(i, pane);

            // A restored pane that has clip paths uses outputPath as the track's audio and
            // sourcePath as its video, matching how onActivityResult stores a new capture.
            if (pane.hasPaths()) {
                track.setAudioPath(pane.outputPath);
                track.setVideoPath(pane.sourcePath);

                Bitmap thumb = ThumbnailUtils.createVideoThumbnail(pane.sourcePath
                        , MediaStore.Images.Thumbnails.MINI_KIND);

                // If no thumbnail can be made, the add icon stays, but the track still keeps its
                // paths.
                if (thumb != null)
                    thumbImageView.setImageBitmap(cropBitmapToSize(thumb, paneWidth, paneHeight));
            }

            tracks.add(track);
            thumbViews.add(thumbImageView);
        }


        // The banner loads only while highlightDisabled is off; otherwise the ad view keeps the
        // visibility set in its layout.
        if (!AppConfig.highlightDisabled) {
            //Load banner ad
            AdView adView = findViewById(R.id.ad_bottom);
            adView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

        //Listener for any error occurs after this activity
        AcapellaApplication app = (AcapellaApplication) getApplication();
        // Registered on the application so that an uncaught error still saves an edited project
        // (status 1) or clears a discarded one (status -1). Any other status is left as stored.
        app.setCrashListener(new AcapellaApplication.CrashListener() {
            @Override
            public void onError(Throwable ex) {
                int status = projectStore.getProjectStatus();
                if (status == 1) {
                    ProjectStore.ProjectData data = new ProjectStore.ProjectData(panes, videoLength,
                            outputPath, audioPath, audioStartAt, audioFileType);
                    projectStore.saveProject(data);
                } else if (status == -1) {
                    projectStore.saveProject(null);
                }
            }
        });

        // Status 2 opens the player for outputPath at once, after the panes have been built behind
        // it.
        if (projectStatus == 2) {
            Intent openPlayActIntent = new Intent(this, PlayVideoActivity.class);
            openPlayActIntent.putExtra("acapella file path", outputPath);
            startActivity(openPlayActIntent);
        }
    }

    /**
     * Marking the audio as merged makes startCreateVideo hand mergedAudioPath to VideoComposer. A
     * failed mix leaves no file, so it is not marked and nothing is played.
     */
    private void onMergeFinished(ProgressDialog progressDialog, FFmpegSession session) {
        AppLog.log("FFmpeg process exited with state %s and rc %s.%s", session.getState(), session.getReturnCode(),
                session.getFailStackTrace());

        progressDialog.dismiss();

        // Any return code other than success leaves audioMerged false, so create falls back to the
        // tracks' own audio.
        audioMerged = ReturnCode.isSuccess(session.getReturnCode());
        if (!audioMerged) return;

        Intent intent = new Intent(context, PreListenAudioActivity.class);
        intent.putExtra("merged audio path", mergedAudioPath);
        startActivity(intent);
    }

    private static void logFfmpegOutput(com.arthenica.ffmpegkit.Log log) {
        AppLog.log("FFmpeg log: %s", log.getMessage());
    }

    /**
     * Reports progress against the shortest clip, because amix with duration=shortest stops there.
     * A processed time of 5000 against a shortest clip of 20000 shows 25. Each statistics callback
     * reopens every clip through getClipDurations.
     */
    private void onMergeProgress(ProgressDialog progressDialog, Statistics statistics) {
        int percentage = (int) ((float) statistics.getTime() / Collections.min(getClipDurations()) * 100);
        AppLog.log("FFmpeg percentage: %s", percentage);
        progressDialog.setProgress(percentage);
    }

    /**
     * The chosen colour is stored in ProjectStore and applied to the pane area at once; cancelling
     * changes nothing.
     */
    private void showColorPicker(boolean supportsAlpha) {
        yuku.ambilwarna.AmbilWarnaDialog.OnAmbilWarnaListener colorPickerListener = new yuku.ambilwarna.AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onOk(yuku.ambilwarna.AmbilWarnaDialog dialog, int color) {
                projectStore.setColorSetting(color);
                findViewById(R.id.main_rl).setBackgroundColor(color);
            }

            @Override
            public void onCancel(yuku.ambilwarna.AmbilWarnaDialog dialog) {

            }
        };

        yuku.ambilwarna.AmbilWarnaDialog colorPicker = new yuku.ambilwarna.AmbilWarnaDialog(this,
                projectStore.getColorSetting(), supportsAlpha, colorPickerListener);
        colorPicker.show();
    }

    /**
     * After a successful mix, VideoComposer also receives mergedAudioPath; otherwise it gets only
     * the tracks. shortestDuration comes from the duration check in onOptionsItemSelected.
     */
    private void startCreateVideo(int shortestDuration) {
        VideoComposer composer;
        if (audioMerged) {
            composer = new VideoComposer(this, shortestDuration, tracks, mergedAudioPath, outputPath);
        } else {
            composer = new VideoComposer(this, shortestDuration, tracks, outputPath);
        }
        composer.startEncoding();
    }

    /**
     * Only tracks that have extracted audio are mixed, in track order.
     */
    private void mixAudioClips() {
        ArrayList<String> clipAudioPaths = new ArrayList<>();

        for (Track track : tracks) {
            String clipAudioPath = track.getAudioPath();
            if (clipAudioPath != null) clipAudioPaths.add(clipAudioPath);
        }

        // A single clip needs no mixing, so its extracted audio is played as it is. This branch
        // leaves audioMerged unchanged.
        if (clipAudioPaths.size() == 1) {
            Intent intent = new Intent(context, PreListenAudioActivity.class);
            mergedAudioPath = clipAudioPaths.get(0);
            intent.putExtra("merged audio path", mergedAudioPath);
            startActivity(intent);
        } else {
            // Each mix writes a new, uniquely named file in the music directory, which confirmExit
            // later empties.
            mergedAudioPath = AppConfig.publicMusicDirectory + StorageUtil.createUniqueName(".aac");
            ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getText(R.string.mixing_audio));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setMax(100);
            progressDialog.show();

            // For two clips the command reads -y -i a -i b -filter_complex
            // amix=inputs=2:duration=shortest:dropout_transition=3 -strict -2 out. Here -y lets
            // FFmpeg overwrite, and the mix ends with its shortest input.
            StringBuilder commandBuilder = new StringBuilder();
            commandBuilder.append(" -y");
            for (String clipAudioPath : clipAudioPaths) {
                commandBuilder.append(" -i " + clipAudioPath);
            }
            commandBuilder.append(" -filter_complex"
                    + " amix=inputs=" + clipAudioPaths.size()
                    + ":duration=shortest:dropout_transition=3"
                    + " -strict" + " -2 " //allow AAC encoding
                    + mergedAudioPath
            );

            String command = commandBuilder.toString();

            // FFmpegKit runs the command off the main thread and calls back with the finished
            // session, each log line and periodic statistics. The dialog cannot be cancelled, so
            // it closes only in onMergeFinished.
            FFmpegKit.executeAsync(command,
                    session -> onMergeFinished(progressDialog, session),
                    log -> logFfmpegOutput(log),
                    statistics -> onMergeProgress(progressDialog, statistics));
        }
    }

    private boolean needsAudioChoice() {
        // True when no audio has been chosen and no pane has a video yet
        boolean noPaneHasVideo = true;

        for (Track track : tracks)
            if (track.getVideoPath() != null) noPaneHasVideo = false;

        // Once any pane holds a video or audio has been chosen, taps go straight to capture or
        // preview.
        return audioPath == null && noPaneHasVideo;
    }

    // A method to pick audio file, called when necessary
    private void pickAudio() {
        // Request code 1; onActivityResult stores the returned path and its start offset.
        Intent openPickActIntent = new Intent(this, PickAudioActivity.class);
        startActivityForResult(openPickActIntent, 1);
    }

    /**
     * Request code 4; a successful result from the preview starts a new capture of the same pane,
     * replacing its clip.
     */
    private void previewVideo(int position, String filePath) {
        Intent openPreviewActIntent = new Intent(this, PreviewVideoActivity.class);
        openPreviewActIntent.putExtra("preview file path", filePath);
        openPreviewActIntent.putExtra("aspect ratio", getAspectRatio(position));

        selectedIndex = position;
        startActivityForResult(openPreviewActIntent, 4);
    }

    /**
     * Request code 3. The capture screen receives the project length, the backing audio with its
     * start and type, and the pane's aspect ratio.
     */
    private void startCaptureVideo(int position) {
        pendingIndex = position;
        Intent openCaptureActIntent = new Intent(this, CaptureVideoActivity.class);
        openCaptureActIntent.putExtra("video length", videoLength);
        openCaptureActIntent.putExtra("audio file path", audioPath);
        openCaptureActIntent.putExtra("audio start at", audioStartAt);
        openCaptureActIntent.putExtra("audio file type", audioFileType);

        selectedIndex = position;

        // Each Track's order equals its index, so this adds the ratio once for any valid position.
        for (Track track : tracks)
            if (track.getOrder() == selectedIndex)
                openCaptureActIntent.putExtra("aspect ratio", getAspectRatio(selectedIndex));

        startActivityForResult(openCaptureActIntent, 3);
    }

    private void recordAudio() {
        // Request code 2; a recorded file always starts at offset 0.
        Intent openRecordActIntent = new Intent(this, RecordAudioActivity.class);
        openRecordActIntent.putExtra("video length", videoLength);
        startActivityForResult(openRecordActIntent, 2);
    }

    private View.OnClickListener paneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // The first tap on a fresh project asks whether to record along to audio. Yes leads to
            // picking a file (item 0) or recording one (any other item); no goes straight to
            // capture.
            if (needsAudioChoice()) {
                new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Dialog)
                        .setTitle(R.string.listening_title)
                        .setMessage(R.string.listening_msg)
                        .setIcon(R.drawable.ic_audiotrack)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Dialog)
                                        .setTitle(R.string.select_a_method)
                                        .setIcon(R.drawable.ic_audiotrack)
                                        .setItems(R.array.arr_audio_method,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog,
                                                                        int which) {
                                                        if (which == 0) {
                                                            FirebaseAnalytics.getInstance(EditVideoActivity.this).logEvent("listen_use_existing", null);
                                                            pickAudio();
                                                        } else {
                                                            FirebaseAnalytics.getInstance(EditVideoActivity.this).logEvent("listen_record_new", null);
                                                            recordAudio();
                                                        }
                                                    }
                                                }
                                        ).create().show();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                FirebaseAnalytics.getInstance(EditVideoActivity.this).logEvent("listen_no", null);
                                startCaptureVideo((int) view.getTag());
                            }
                        })
                        .create()
                        .show();
            } else {
                String clipVideoPath = null;
                // Finds the tapped pane by order, which equals its index in tracks.
                for (Track track : tracks)
                    if (track.getOrder() == (int) view.getTag()) {
                        clipVideoPath = track.getVideoPath();
                    }

                //Disable clickable while capturing video
                view.setClickable(false);

                // An empty pane is captured; a filled one is previewed first.
                if (clipVideoPath == null) {
                    startCaptureVideo((int) view.getTag());
                } else {
                    previewVideo((int) view.getTag(), clipVideoPath);
                }
            }
        }
    };

    /**
     * The loaded ad is kept in the field and shown after the next successful capture. The field is
     * cleared when the ad is dismissed or fails to show, so that ad is not shown again.
     */
    public void loadInterstitialAd() {

        InterstitialAd.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                EditVideoActivity.this.interstitialAd = interstitialAd;
                AppLog.log("onAdLoaded");

                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        EditVideoActivity.this.interstitialAd = null;
                        AppLog.log( "The ad was dismissed.");

                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Called when fullscreen content failed to show.
                        EditVideoActivity.this.interstitialAd = null;
                        AppLog.log( "The ad failed to show.");
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                        AppLog.log( "The ad was shown.");
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                AppLog.error(loadAdError.getMessage());
                interstitialAd = null;
            }
        });
    }

    /**
     * Reads the stored project off the main thread, then builds the pane views and menu back on
     * it. Until onPostExecute runs, panes and tracks are null, and the menu, create action and
     * onPause skip their work.
     */
    public void loadProject(final int projectStatus) {

        //Background processing
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ProjectStore.ProjectData data = projectStore.getProject();
                panes = data.segments;
                audioPath = data.path;
                audioFileType = data.status;
                audioStartAt = data.duration;
                videoLength = data.startPosition;
                outputPath = data.title;

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                buildPaneViews(projectStatus);
                loadingBar.setVisibility(View.GONE);
                // Rebuilds the menu so the listen item reflects the loaded panes.
                invalidateOptionsMenu();
            }

        }.execute();
    }

    /**
     * Confirming discards everything. The tmp and music directories are emptied, the status
     * becomes -1 so onPause stores null, and the navigation screen is brought back with the
     * activities above it cleared.
     */
    public void confirmExit() {
        new AlertDialog.Builder(context
                , android.R.style.Theme_DeviceDefault_Dialog)
                .setTitle(R.string.exit)
                .setIcon(R.drawable.ic_exit_white)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // Discard the project's working files
                        deleteFilesInDir(AppConfig.publicTmpDirectory);
                        deleteFilesInDir(AppConfig.publicMusicDirectory);
                        projectStore.setProjectStatus(-1);
                        Intent intent = new Intent(EditVideoActivity.this, NavigationActivity.class);
                        intent.addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                        );
                        startActivity(intent);
                        finish();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed screen changes nothing.
        if (resultCode != RESULT_OK) return;

        // Picked audio keeps the start offset that the picker returned.
        if (requestCode == 1) {
            audioPath = data.getStringExtra("audio file path");
            audioStartAt = data.getIntExtra("audio start at", 0);
            audioFileType = 1;
        } else if (requestCode == 2) {
            audioPath = data.getStringExtra("audio file path");
            audioStartAt = 0;
            audioFileType = 2;
        } else if (requestCode == 4) {
            startCaptureVideo(selectedIndex);
            return;
        } else if (requestCode == 3) {
            // If an interstitial is loaded, it is shown over this screen before the clip is
            // processed.
            if (interstitialAd != null) {
                interstitialAd.show(this);
            }
            String clipVideoPath = data.getStringExtra("component file path");
            // Audio is extracted to a new, uniquely named .aac on the thread pool while the thumb
            // is built here on the main thread.
            String clipAudioPath = AppConfig.publicMusicDirectory + StorageUtil.createUniqueName(".aac");
            // A new clip makes any earlier mix out of date.
            audioMerged = false;

            projectStore.setProjectStatus(1);

            ExtractAudioTask extractAudioTask = new ExtractAudioTask();
            extractAudioTask.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR,
                    clipVideoPath, clipAudioPath);

            // Set the pane's thumb
            Bitmap thumb = ThumbnailUtils.createVideoThumbnail(clipVideoPath
                    , MediaStore.Images.Thumbnails.MINI_KIND);

            // A null thumbnail returns here, before the track, the pane and the listen item are
            // updated.
            if (thumb == null) return;

            ImageView thumbView = thumbViews.get(selectedIndex);
            Point viewSize = getViewSize(thumbView);
            thumb = cropBitmapToSize(thumb, viewSize.x, viewSize.y);
            thumbView.setImageBitmap(thumb);

            // tracks and panes share indices, so pane i is updated alongside the matching track.
            for (int i = 0; i < tracks.size(); i++) {
                Track track = tracks.get(i);
                if (track.getOrder() == selectedIndex) {
                    track.setVideoPath(clipVideoPath);
                    track.setAudioPath(clipAudioPath);

                    ClipRegion pane = panes.get(i);
                    pane.sourcePath = clipVideoPath;
                    pane.outputPath = clipAudioPath;
                }
            }
            listenItem.setVisible(true);
            return;
        } else {
            return;
        }

        // Reached only after audio was picked or recorded.
        projectStore.setProjectStatus(1);
        Toast.makeText(this, R.string.audio_file_has_been_selected, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        // Back always asks first, because leaving discards the project.
        confirmExit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_video);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        context = this;
        projectStore = new ProjectStore(this);
        loadingBar = findViewById(R.id.pb);
        // Status -1 means there is no project to restore, so a new one is set up from the intent;
        // any other status loads the store in the background.
        int projectStatus = projectStore.getProjectStatus();

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        if (projectStatus != -1)
            loadProject(projectStatus);
        else {
            loadingBar.setVisibility(View.GONE);//Background thread is not needed here
            Intent openEditActIntent = getIntent();
            panes = openEditActIntent.getParcelableArrayListExtra("pane array");
            // A missing length falls back to the first configured duration option.
            videoLength = openEditActIntent.getIntExtra("video length", AppConfig.durationOptions[0]);
            // Each new project gets a fresh, uniquely named output file.
            outputPath = AppConfig.publicVideoDirectory + StorageUtil.createUniqueName(".mp4");
            buildPaneViews(projectStatus);
        }

        // Admob
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // Loaded at start so an ad may be ready by the first finished capture.
        loadInterstitialAd();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit, menu);

        listenItem = menu.findItem(R.id.action_listen);

        // While loading, the item keeps the visibility defined in the menu until
        // invalidateOptionsMenu runs after loading.
        if (panes == null) return true;

        boolean haveClips = false;
        for (ClipRegion pane : panes) if (pane.sourcePath != null) haveClips = true;

        // The listen item appears once any pane has a clip.
        listenItem.setVisible(haveClips);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Save project
        // Handle item selection
        int id = item.getItemId();

        if (id == R.id.action_create) {
            // Nothing can be made or saved while a stored project is still loading.
            if (tracks == null) return true;

            // The project is saved before the clip check, so it is stored even when creation goes
            // no further.
            ProjectStore.ProjectData data = new ProjectStore.ProjectData(panes, videoLength,
                    outputPath, audioPath, audioStartAt, audioFileType);
            projectStore.saveProject(data);

            boolean allHaveClips = true;

            for (Track track : tracks)
                if (track.getVideoPath() == null)
                    allHaveClips = false;

            if (allHaveClips) {
                List<Integer> clipDurationList = getClipDurations();
                int shortestDuration = Collections.min(clipDurationList);
                int longestDuration = Collections.max(clipDurationList);
                // Asks first when the shortest clip is under half the longest. For example, 9000
                // against 20000 asks (9000 < 10000), while 12000 against 20000 goes straight on.
                // Either way the output uses the shortest duration.
                if (shortestDuration < longestDuration / 2) {
                    new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog)
                            .setMessage(getString(R.string.short_video_msg, TimeFormatter.format(shortestDuration, true), TimeFormatter.format(longestDuration, true)))
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startCreateVideo(shortestDuration);
                                }
                            })
                            .setNegativeButton(R.string.no, null)
                            .create().show();
                } else {
                    startCreateVideo(shortestDuration);
                }
            } else {
                Toast.makeText(this, R.string.select_video_please, Toast.LENGTH_LONG).show();
            }
            return true;
        }
        // Listen and colour fall through to the superclass after doing their work.
        if (id == R.id.action_listen) {
            mixAudioClips();
        }

        if (id == R.id.action_change_bgcolor) {
            boolean supportsAlpha = true;

            showColorPicker(supportsAlpha);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        Log.e("EditVideoActivity-TAG", "onPause");
        // Statuses other than 1 and -1 leave the stored project unchanged, as does a pause while
        // it is still loading (no tracks yet).
        int status = projectStore.getProjectStatus();
        if (status == 1 && tracks != null) {
            ProjectStore.ProjectData data = new ProjectStore.ProjectData(panes, videoLength,
                    outputPath, audioPath, audioStartAt, audioFileType);
            projectStore.saveProject(data);
        } else if (status == -1) {
            projectStore.saveProject(null);
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The application would otherwise keep the listener, and with it this activity.
        ((AcapellaApplication) getApplication()).setCrashListener(null);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Re-enables taps that paneClickListener disabled before launching capture or preview;
        // thumbViews is null while a project is loading.
        if (thumbViews != null)
            for (ImageView thumbView : thumbViews)
                thumbView.setClickable(true);

        super.onResume();
    }
}
