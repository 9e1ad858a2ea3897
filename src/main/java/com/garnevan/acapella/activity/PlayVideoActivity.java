/*
 * Plays the finished video, whose path arrives in the "acapella file path" extra, in a VideoView
 * with a MediaController. It offers done, share and edit actions, and each is logged to Firebase
 * Analytics under "view_final_video" with the action name. The project status in ProjectStore
 * passes the choice back to the rest of the app. Status -1 closes the project and returns to
 * NavigationActivity. Status 1 keeps the project for editing and finishes back to the screen
 * below. An interstitial ad is loaded at creation and shown when playback completes if it is
 * ready; it is dropped after it is dismissed or fails to show.
 */
package com.garnevan.acapella.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.garnevan.acapella.R;

import app.ui.ProjectStore;

import logging.AppLog;

import util.ActivityLogger;

public class PlayVideoActivity extends Activity {

    private String videoPath;
    private VideoView videoView;

    private MediaController mediaController;

    private ProjectStore projectStore;

    /**
     * Null until a load succeeds and set back to null after the ad is dismissed or fails, so the
     * completion listener shows each loaded ad at most once.
     */
    private InterstitialAd interstitialAd;

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            // Anchoring and showing wait for the prepared callback, so the controls appear once
            // the video is ready.
            mediaController.setAnchorView(videoView);
            mediaController.show();
        }
    };

    /**
     * Runs on every completion, including after a replay, but shows an ad only when one is loaded
     * and not yet used.
     */
    private MediaPlayer.OnCompletionListener completionListener = mediaPlayer -> {
        showInterstitialOnCompletion(mediaPlayer);
    };

    private void showInterstitialOnCompletion(MediaPlayer mediaPlayer) {
        if (interstitialAd != null) {
            interstitialAd.show(this);
        } else {
            AppLog.debug("The interstitial ad wasn't ready yet.");
        }
    }

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            final Bundle params = new Bundle();

            switch (view.getId()) {
                case R.id.btn_done:
                    // Status -1 means NavigationActivity will not reopen the editor. NEW_TASK with
                    // CLEAR_TOP brings an existing NavigationActivity forward and removes the
                    // activities above it.
                    projectStore.setProjectStatus(-1);
                    params.putString("view_final_video", "done");
                    Intent navigationIntent = new Intent(PlayVideoActivity.this, NavigationActivity.class);
                    navigationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PlayVideoActivity.this.startActivity(navigationIntent);
                    finish();
                    break;

                case R.id.btn_share:
                    params.putString("view_final_video", "share");
                    // Scanning the file gives a media content URI, and the share chooser is only
                    // built in the scan callback, once that URI exists.
                    MediaScannerConnection.scanFile(PlayVideoActivity.this,
                            new String[] {videoPath}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    Intent share = new Intent(Intent.ACTION_SEND);
                                    share.setType("video/*");
                                    share.putExtra(Intent.EXTRA_STREAM, uri);

                                    PlayVideoActivity.this.startActivity(Intent.createChooser(share, "Share using"));
                                }
                            });
                    break;

                case R.id.btn_edit:
                    // Status 1 keeps the project open for editing; finishing returns to whichever
                    // activity started this one.
                    projectStore.setProjectStatus(1);
                    params.putString("view_final_video", "edit");
                    finish();
                    break;
            }

            // Logged for all three buttons after the switch; for share, this happens before the
            // scan completes.
            FirebaseAnalytics.getInstance(PlayVideoActivity.this).logEvent("view_final_video", params);
        }
    };

    @Override
    public void onBackPressed() {
        // Back asks whether to go to the main screen, to edit, or to cancel; the cancel button has
        // a null listener and only dismisses the dialog.
        new AlertDialog.Builder(PlayVideoActivity.this,
                android.R.style.Theme_DeviceDefault_Dialog)
                .setMessage(R.string.back_from_playing_question)
                .setPositiveButton(R.string.main_screen, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        projectStore.setProjectStatus(-1);
                        Bundle params = new Bundle();
                        params.putString("view_final_video", "back_to_main");
                        FirebaseAnalytics.getInstance(PlayVideoActivity.this).logEvent("view_final_video", params);
                        Intent navigationIntent = new Intent(PlayVideoActivity.this, NavigationActivity.class);
                        navigationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        PlayVideoActivity.this.startActivity(navigationIntent);
                        finish();
                    }
                    }).setNegativeButton(R.string.edit, (dialog, which) -> onEditChosen(dialog, which))
                        .setNeutralButton(R.string.cancel, null).create().show();
    }

    private void onEditChosen(DialogInterface dialog, int which) {
        projectStore.setProjectStatus(1);
        Bundle params = new Bundle();
        params.putString("view_final_video", "edit");
        FirebaseAnalytics.getInstance(this).logEvent("view_final_video", params);
        // Calls the superclass back handling directly, so the activity closes without showing this
        // dialog again.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        projectStore = new ProjectStore(this);

        videoPath = getIntent().getStringExtra("acapella file path");

        setContentView(R.layout.activity_video);

        findViewById(R.id.btn_share).setOnClickListener(buttonClickListener);
        findViewById(R.id.btn_done).setOnClickListener(buttonClickListener);
        findViewById(R.id.btn_edit).setOnClickListener(buttonClickListener);

        ((TextView)findViewById(R.id.tv_video_instruct)).setText(
                getString(R.string.video_instruction) + " "+ videoPath);

        videoView = findViewById(R.id.vv_acapella);
        videoView.setVideoPath(videoPath);
        mediaController = new MediaController(this);
        videoView.setMediaController(mediaController);
        videoView.setOnCompletionListener(completionListener);
        videoView.setOnPreparedListener(preparedListener);
        // Playback starts at once; the controller appears later, from the prepared listener.
        videoView.start();

        // The empty completion listener means nothing waits on initialization, and the ad load
        // starts right away.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        loadInterstitialAd();
    }

    public void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // The load callback fills interstitialAd on success and installs callbacks that clear it
        // after the ad is shown or fails.
        InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000",
                adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                        AppLog.debug("onAdLoaded");
                        ad.setFullScreenContentCallback(new FullScreenContentCallback(){
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                // Make sure to set your reference to null so you don't
                                // show it a second time.
                                interstitialAd = null;
                                AppLog.debug("The ad was dismissed.");
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when fullscreen content failed to show.
                                // Make sure to set your reference to null so you don't
                                // show it a second time.
                                interstitialAd = null;
                                AppLog.debug("The ad failed to show.");
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                                AppLog.debug("The ad was shown.");
                            }
                        });
                    }
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        AppLog.error(loadAdError.getMessage());
                        // loadInterstitialAd runs only from onCreate, so after a failed load no ad
                        // appears on this screen.
                        interstitialAd = null;
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.play, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_contact) {
            Bundle params = new Bundle();
            params.putString("view_final_video", "contact");
            FirebaseAnalytics.getInstance(PlayVideoActivity.this).logEvent("view_final_video", params);

            Intent intent = new Intent( android.content.Intent.ACTION_SEND);

            intent.setType("text/plain");

            intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });

            // Targets one compose activity by its class name instead of using a chooser; if that
            // app is missing, the catch below shows a toast.
            intent.setClassName("com.google.android.gm","com.google.android.gm.ComposeActivityGmail");

            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedback");

            intent.putExtra(android.content.Intent.EXTRA_TEXT, "Hello Team!" + "\n\n");


            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(PlayVideoActivity.this,
                        "There are no email clients installed.",
                        Toast.LENGTH_SHORT).show();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityLogger.onActivityPaused(this, 2);

    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityLogger.onActivityResumed(this, 2);
    }
}
