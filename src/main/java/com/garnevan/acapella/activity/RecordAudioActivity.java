/*
 * Records microphone audio to an AAC file after a countdown from 5 to 1 and returns the file's
 * path. A tap in state 0 runs startCountdown, which prepares the recorder and chains a scale-in
 * and a fade-out animation for each number. After the last fade, startRecording starts the
 * recorder and the time updater. A tap or back press in state 2, or reaching maxDuration, sets
 * state 3 and calls stopRecording(true). That returns the path with RESULT_OK if recording had
 * started, or RESULT_CANCELED if not. onPause stops without saving, and onRestart finishes as
 * canceled.
 */
package com.garnevan.acapella.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.garnevan.acapella.R;
import com.garnevan.acapella.RecordButton;

import app.ui.AppConfig;

import java.io.File;
import java.io.IOException;

import util.StorageUtil;
import util.TimeFormatter;

public class RecordAudioActivity extends Activity {
    private MediaRecorder mediaRecorder;
    /**
     * Zero until startRecording runs; stopRecording reads zero as "never started".
     */
    private long recordStartTime;
    private Handler handler;
    private TextView timeText, countdownText;
    /**
     * maxDuration is in milliseconds; countdownValue is the number on screen.
     */
    private int maxDuration, countdownValue;
    private RecordButton recordButton;
    private Animation countdownScaleIn, countdownFadeOut;

    /**
     * A millisecond timestamp; stopRecording rebuilds the result path from it, so both places must
     * use the same directory and ".aac" suffix.
     */
    private String outputName;

    /**
     * Shows the remaining time and refreshes every 500 ms so rounding never skips a second.
     * Example: maxDuration 30000 with 12300 ms elapsed gives remainingMs = 17700,
     * remainingSec = 18 and "0:18". Rescheduling stops once remainingMs reaches 0.
     */
    private Runnable timeUpdater = new Runnable() {
        @Override
        public void run() {
            long remainingMs = maxDuration - (System.currentTimeMillis() - recordStartTime);
            int remainingSec = Math.round(remainingMs / 1000.0f);
            int min = remainingSec / 60;
            int sec = remainingSec % 60;
            if (remainingMs > 0) {
                timeText.setText(String.format("%d:%02d", min, sec));
                handler.postDelayed(this, 500);
            }
        }
    };

    private void prepareRecorder() {
        StorageUtil.prepareStorage();
        outputName = System.currentTimeMillis() + "";
        mediaRecorder = new MediaRecorder();

        // MediaRecorder needs the source set before the output format, and the encoder and its
        // settings after it, all before prepare().
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setAudioSamplingRate(44100);
        mediaRecorder.setAudioEncodingBitRate(128 * 1000);
        // Reaching this limit fires MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, which the info
        // listener below turns into a save.
        mediaRecorder.setMaxDuration(maxDuration);

        File file = new File(AppConfig.publicMusicDirectory + outputName + ".aac");
        mediaRecorder.setOutputFile(file.getAbsolutePath());

        // A recorder that can't be prepared ends the screen as canceled, before any countdown.
        try {
            mediaRecorder.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            finish();
        } catch (IOException e) {
            e.printStackTrace();
            finish();
        }

        mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    // 3: saving
                    recordButton.setRecordingState(3);
                    stopRecording(true);
                }
            }
        });
    }

    private void startRecording() {
        // The recorder was prepared when the countdown began; only now is it started and the
        // button and time shown.
        mediaRecorder.start();
        recordButton.setVisibility(View.VISIBLE);
        timeText.setVisibility(View.VISIBLE);

        // Set after start(), so a nonzero value means a recording is running.
        recordStartTime = System.currentTimeMillis();
        // A delay of 0 runs the first time update on the handler's next turn.
        handler.postDelayed(timeUpdater, 0);
    }

    private void stopRecording(boolean save) {
        // The null check makes repeated calls, such as onPause after a save, leave the released
        // recorder alone. During the countdown the recorder is prepared but not started yet, so
        // there is nothing to stop, and nothing to save.
        if (mediaRecorder != null) {
            if (recordStartTime != 0) {
                mediaRecorder.stop();
            }
            mediaRecorder.release();
            mediaRecorder = null;
        }

        if (save) {
            Intent intent = new Intent();
            intent.putExtra("audio file path", AppConfig.publicMusicDirectory + outputName + ".aac");
            // Example: a tap during the countdown leaves recordStartTime at 0, so the result is
            // RESULT_CANCELED, though the path is still included.
            setResult(recordStartTime != 0 ? RESULT_OK : RESULT_CANCELED, intent);
            finish();
        }
    }

    private void startCountdown() {
        // Hidden during the countdown; startRecording shows them again.
        recordButton.setVisibility(View.INVISIBLE);
        timeText.setVisibility(View.INVISIBLE);
        // 2: counting down / recording
        recordButton.setRecordingState(2);

        prepareRecorder();
        // prepareRecorder calls finish() on failure, and isFinishing() is how that is detected
        // here.
        if (isFinishing()) {
            Toast.makeText(this, R.string.start_record_fail, Toast.LENGTH_LONG).show();
            return;
        }

        // Starting at 5 shows 5, 4, 3, 2, 1, each through one scale-in and one fade-out.
        countdownValue = 5;
        countdownText.setText("" + countdownValue);

        countdownScaleIn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // Made visible when each scale-in starts and hidden when each fade-out ends.
                countdownText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                countdownText.startAnimation(countdownFadeOut);
            }
        });

        countdownFadeOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                countdownText.setVisibility(View.INVISIBLE);

                // Example: after the fade of 2, the value becomes 1 and animates again; after the
                // fade of 1, recording starts.
                if (countdownValue > 1) {
                    countdownValue--;
                    countdownText.setText("" + countdownValue);
                    countdownText.startAnimation(countdownScaleIn);
                } else {
                    startRecording();
                }
            }
        });

        // Starts the chain; each fade-out end either starts the next number or the recording.
        countdownText.startAnimation(countdownScaleIn);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // State 2 covers both the countdown and recording, so a tap in either stops; only a
            // started recording is saved.
            if (recordButton.getRecordingState() == 2) {
                recordButton.setRecordingState(3);
                stopRecording(true);
            } else if (recordButton.getRecordingState() == 0) {
                startCountdown();
            }
        }
    };

    @Override
    public void onBackPressed() {
        // 0: ready, 2: counting down / recording, 3: saving
        switch (recordButton.getRecordingState()) {
            case 2:
                recordButton.setRecordingState(3);
                stopRecording(true);
                break;
            // Back in the ready or saving state returns RESULT_CANCELED; other states ignore it.
            case 0:
            case 3:
                setResult(Activity.RESULT_CANCELED, new Intent());
                finish();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onPause has already released the recorder when the screen is returning from being
        // stopped, so the session ends as canceled.
        setResult(Activity.RESULT_CANCELED,
                new Intent());
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the recorder without setting a result or finishing.
        stopRecording(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_record);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        Intent intent = getIntent();
        // The "video length" extra sets the limit in milliseconds; durationOptions[0] applies when
        // it is absent.
        maxDuration = intent.getIntExtra("video length", AppConfig.durationOptions[0]);

        recordButton = findViewById(R.id.btn_record);
        recordButton.setButtonType(1);
        recordButton.setOnClickListener(clickListener);

        timeText = findViewById(R.id.tv_recording_time);
        // The label starts with the full limit, which timeUpdater counts down.
        timeText.setText(TimeFormatter.format(maxDuration, true));

        countdownText = findViewById(R.id.tv_timer);
        countdownScaleIn = AnimationUtils.loadAnimation(this,
                R.anim.timer_scaleup_animation);
        countdownFadeOut = AnimationUtils.loadAnimation(this,
                R.anim.timer_fadeout_animation);
        // The Handler is created here and used by timeUpdater to reschedule itself.
        handler = new Handler();
    }
}
