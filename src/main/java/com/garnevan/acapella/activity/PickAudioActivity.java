/*
 * Lets the user choose an audio file through the system picker, preview it, and set a start offset
 * in milliseconds. The start is set with a seek bar laid over the progress bar of a
 * MediaController that stays on screen. The first onResume opens the picker. onActivityResult
 * turns the returned URI into a path, starts the preview and sets up the start controls. The
 * activity ends with the path and offset as a result, or as cancelled. onStop releases the player
 * and a later onResume rebuilds it from audioPath. The controller's tag decides whether a hide
 * request really hides it.
 */
package com.garnevan.acapella.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garnevan.acapella.R;

import app.ui.MediaPlayerWrapper;

import java.io.IOException;

import util.ActivityLogger;
import util.StorageUtil;
import util.TimeFormatter;

/**
 * Lets the user pick an audio file and choose the position where it starts,
 * using a MediaController and a MediaPlayer to preview the audio.
 */

public class PickAudioActivity extends Activity {

    /**
     * Stays null until a pick succeeds; the null checks here tell a first pick apart from a
     * re-pick that keeps the earlier file.
     */
    private String audioPath = null;

    private MediaController mediaController;
    private SeekBar startSeekBar;

    private Handler handler = new Handler();

    /**
     * True only until the first onResume, so the picker opens automatically just once.
     */
    private boolean pendingPick = true;

    private MediaPlayerWrapper mediaPlayerAdapter;
    private MediaPlayer mediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_audio_start);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityLogger.onActivityPaused(this, 1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityLogger.onActivityResumed(this, 1);

        // When the picker returns, onActivityResult runs before onResume and has already built the
        // player, so the null check below skips a second build.
        if (pendingPick) {
            pendingPick = false;

            pickAudioFile();
        } else if (mediaPlayer == null && audioPath != null) {
            // onStop released the player; coming back rebuilds it
            startPreview();
        }
    }

    @Override
    protected void onStop() {
        releasePlayer();

        super.onStop();
    }

    /**
     * Returns an empty intent with RESULT_CANCELED.
     */
    private void finishWithCancel() {
        releasePlayer();

        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    private void pickAudioFile() {
        Intent pickFileIntent = new Intent();
        pickFileIntent.setType("audio/*");
        pickFileIntent.setAction(Intent.ACTION_GET_CONTENT);
        // Request code 0 is not checked in onActivityResult, so any result is treated as this
        // pick.
        startActivityForResult(pickFileIntent, 0);
    }

    private void startPreview() {
        mediaController = new MediaController(this) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // Back with no file cancels the pick. Otherwise the user confirms whether to keep
                // the file, once per press, on its release. The key event still reaches super
                // afterwards.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (audioPath == null) {
                        finishWithCancel();
                    } else {
                        new AlertDialog.Builder(PickAudioActivity.this,
                                android.R.style.Theme_DeviceDefault_Dialog)
                                .setMessage(R.string.pick_this_file)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finishWithResult();
                                    }
                                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finishWithCancel();
                            }
                        }).create().show();
                    }
                }
                return super.dispatchKeyEvent(event);
            }

            @Override
            public void hide() {
                // While the tag is "always show", a hide request shows the controller again with
                // no timeout instead; releasePlayer changes the tag first so that its hide takes
                // effect.
                if (getTag().equals("always show")) {
                    show(0);
                } else {
                    super.hide();
                }
            }
        };

        mediaController.setTag("always show");

        mediaPlayer = new MediaPlayer();

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {

                // The wrapper is kept in a field so the start seek bar can later pass it a minimum
                // seek position.
                mediaPlayerAdapter = new MediaPlayerWrapper(mediaPlayer);
                mediaController.setMediaPlayer(mediaPlayerAdapter);
                mediaController.setAnchorView(findViewById(R.id.anchor_view));

                // Looks up the platform's own id for the controller's progress bar by name in the
                // "android" package.
                int progressId = getResources().getIdentifier("mediacontroller_progress", "id", "android");

                SeekBar controllerSeekBar = mediaController.findViewById(progressId);
                // Keeps the start bar the same width and left offset as the controller's bar. For
                // example, a controller bar spanning x 100 to 900 gives the start bar a width of
                // 800 and a left margin of 100, so both bars line up.
                controllerSeekBar.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) startSeekBar.getLayoutParams();
                        layoutParams.width = right - left;
                        layoutParams.leftMargin = left;
                        startSeekBar.setLayoutParams(layoutParams);
                    }
                });

                // Posted to the handler, so enabling and showing the controller run after this
                // callback has finished its setup.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mediaController.setEnabled(true);
                        mediaController.show(0);
                    }
                });
            }
        });

        // A file that can't be opened or prepared is refused, and the pick is cancelled.
        try {
            mediaPlayer.setDataSource(audioPath);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.cannot_select_audio, Toast.LENGTH_LONG).show();
            // The activity is now finishing, which onActivityResult checks before it sets up the
            // start controls.
            finishWithCancel();
        }
    }

    private void setupTrimControls() {
        TextView tvFileName = findViewById(R.id.tv_file_name);
        // Underlined path text acts as a link that opens the picker again to choose another file.
        tvFileName.setText(" " + audioPath);
        tvFileName.setPaintFlags(tvFileName.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvFileName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickAudioFile();
            }
        });

        Button btnOk = findViewById(R.id.btn_done);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithResult();
            }
        });

        final TextView tvStart = findViewById(R.id.tv_value);
        tvStart.setText(TimeFormatter.format(0L, true));

        startSeekBar = findViewById(R.id.sb_start);
        startSeekBar.setBackground(startSeekBar.getProgressDrawable());
        startSeekBar.setProgress(0);
        // Limits the offset to between 0 and duration minus 1 ms; a 30000 ms file gives a range of
        // 0 to 29999. This needs a live player, which holds because it runs only after
        // startPreview succeeded.
        startSeekBar.setMax(mediaPlayer.getDuration() - 1);

        startSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvStart.setText(TimeFormatter.format(progress, false));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Playback pauses while the thumb is dragged and resumes from the chosen offset on
                // release.
                mediaPlayer.pause();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                mediaPlayer.seekTo(seekBar.getProgress());
                mediaPlayer.start();
                mediaController.show(0);
                // Passes the chosen start to the wrapper the controller plays through, as its
                // minimum seek position.
                mediaPlayerAdapter.setMinSeekPosition(seekBar.getProgress());
            }
        });
    }

    /**
     * The offset comes from the seek bar, not the player, so releasing the player first does not
     * change the result.
     */
    private void finishWithResult() {
        releasePlayer();

        Intent result = new Intent();
        result.putExtra("audio file path", audioPath);
        result.putExtra("audio start at", startSeekBar.getProgress());

        setResult(RESULT_OK, result);
        finish();
    }

    private void releasePlayer() {
        if (mediaController != null) {
            // The tag changes before hide so the override above really hides the controller.
            mediaController.setTag("hide when need");
            mediaController.hide();
        }

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancels only when no earlier file exists. For example, if the user re-picks and then
        // backs out of the picker, data is null but audioPath still holds the old file, so the
        // code skips ahead and rebuilds the preview for that file.
        if ((resultCode != RESULT_OK || data == null)
                && audioPath == null) {
            finishWithCancel();
            return;
        }

        if (data != null) {
            Uri audioUri = data.getData();

            // With no URI but an earlier file, the toast is shown and the earlier path is kept.
            if (audioUri == null) {
                Toast.makeText(this, R.string.cannot_select_audio, Toast.LENGTH_LONG).show();

                if (audioPath == null) {
                    finishWithCancel();
                    return;
                }
            } else {
                audioPath = StorageUtil.getPath(this, audioUri);
            }
        }

        startPreview();
        // startPreview finishes the activity when the file cannot be opened; in that case no
        // controls are set up.
        if (!isFinishing()) {
            setupTrimControls();
        }
    }
}
