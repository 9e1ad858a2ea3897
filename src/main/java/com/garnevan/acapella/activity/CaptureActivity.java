/*
 * Records one video take from the front or back camera, optionally while playing a background
 * audio file from a given offset, and returns the saved file path to the caller. onCreate reads
 * the intent extras, sizes a 3:4 preview and opens the front camera; CameraView starts the preview
 * once its surface has a size. startRecording prepares MediaRecorder, then the audio player and a
 * countdown from 5 driven by animation listeners that receive this activity. beginCapture then
 * starts the recorder and the audio and schedules the stop runnable and the on-screen timer.
 * stopRecording releases the recorder, the camera and the player in that order; when saving, it
 * registers the file with MediaStorage and finishes with RESULT_OK.
 */
package com.garnevan.acapella.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import app.ui.AppConfig;
import com.garnevan.acapella.CameraView;
import com.garnevan.acapella.MediaStorage;
import com.garnevan.acapella.R;
import com.garnevan.acapella.RecordButton;
import com.garnevan.acapella.utils.AnalyticsUtils;
import com.garnevan.acapella.utils.AudioUtils;
import com.garnevan.acapella.utils.ScreenUtils;
import util.TimeFormatter;

import java.io.File;
import java.io.IOException;

/**
 * Capture video while optionally playing background audio
 */
public class CaptureActivity extends Activity {
	CameraView cameraView;
	RecordButton recordButton;
	TextView recordingTimeView;
	TextView timerView;
	Animation scaleUpAnimation, fadeOutAnimation;
	int countdown;
	long recordStartTime;
	Handler handler;
	String audioFilePath;
	int videoLength;
	private MediaPlayer audioPlayer;
	private MediaRecorder recorder;
	private String fileName = null;
	private ImageView switchCameraView;
	private float aspectRatio;
	private int audioStartAt, audioFileType;
	/**
	 * Static, so the last rotation chosen by prepareRecorder can be read without an instance: 270
	 * for the front camera and 90 otherwise.
	 */
	public static int orientationHint;
	private MediaStorage mediaStorage;
	private InterstitialAd interstitialAd;

	private View.OnClickListener recordClickListener = new CaptureClickListener(this);

	private Runnable timerTask = new CaptureTimerRunnable(this);

	/**
	 * Fits a 3:4 preview to the screen. When the screen ratio exceeds 0.75 the preview takes the
	 * full height; otherwise it takes the full width. Example: a 1080-wide screen with ratio
	 * 0.5625 gives a 1080x1440 preview. The surrounding views then get negative margins sized by
	 * how far the requested aspect ratio differs from 0.75; a ratio of exactly 0.75 leaves them
	 * unchanged.
	 */
	private void adjustPreviewLayout() {
		int screenWidth = ScreenUtils.getScreenSize(this).first;
		int screenHeight = ScreenUtils.getScreenSize(this).second;
		float screenRatio = ScreenUtils.getAspectRatio(this);
		int previewWidth, previewHeight;
		if (screenRatio > 0.75f) {
			previewHeight = screenHeight;
			previewWidth = (int) (previewHeight * 0.75f);
		} else {
			previewWidth = screenWidth;
			previewHeight = (int) (previewWidth / 0.75f);
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(previewWidth,
				previewHeight);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		cameraView.setLayoutParams(params);
		if (aspectRatio > 0.75f) {
			// With the default aspect ratio 1.0 and a 1080x1440 preview, this is (1440 - 1080) / 2
			// = 180, applied as -180 to view_1's bottom margin and view_2's top margin.
			int paddingTopBottom = (previewHeight - (int) (previewWidth / aspectRatio)) / 2;
			View topView = findViewById(R.id.view_1);
			RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams) topView
					.getLayoutParams();
			topParams.bottomMargin = -paddingTopBottom;
			topView.setLayoutParams(topParams);

			View bottomView = findViewById(R.id.view_2);
			RelativeLayout.LayoutParams bottomParams = (RelativeLayout.LayoutParams) bottomView
					.getLayoutParams();
			bottomParams.topMargin = -paddingTopBottom;
			bottomView.setLayoutParams(bottomParams);
		} else if (aspectRatio < 0.75f) {
			// Example: aspect ratio 0.5 on a 1080x1440 preview gives (1080 - 720) / 2 = 180 for
			// the right and left margins.
			int paddingLeftRight = (previewWidth - (int) (previewHeight * aspectRatio)) / 2;
			View rightView = findViewById(R.id.view_3);
			RelativeLayout.LayoutParams rightParams = (RelativeLayout.LayoutParams) rightView
					.getLayoutParams();
			rightParams.rightMargin = -paddingLeftRight;
			rightView.setLayoutParams(rightParams);

			View leftView = findViewById(R.id.view_4);
			RelativeLayout.LayoutParams leftParams = (RelativeLayout.LayoutParams) leftView
					.getLayoutParams();
			leftParams.leftMargin = -paddingLeftRight;
			leftView.setLayoutParams(leftParams);
		}
	}

	/**
	 * Stop recording, released resources and optionally save the file
	 */
	final void stopRecording(boolean saveFile) {
		// The recorder goes first because it holds the unlocked camera. With saveFile false, as
		// from onPause, resources are freed but the activity stays open.
		releaseRecorder();
		cameraView.releaseCamera();
		releaseAudioPlayer();
		if (saveFile) {
			Intent data = new Intent();
			// Built from the fileName set in prepareRecorder, so it names the same file the
			// recorder wrote.
			String path = mediaStorage.getComponentDirectory() + fileName + ".mp4";
			data.putExtra("component file path", path);
			data.putExtra("camera side", cameraView.getCameraFacing());
			// Component id 3 marks a front-camera take; any other facing keeps 1.
			int componentId = 1;
			if (cameraView.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				componentId = 3;
			}
			mediaStorage.addComponent(path, componentId);
			// The interstitial shows here only when AppConfig does not keep it for saving the
			// result, and only if it has finished loading.
			if (!AppConfig.AD_ON_SAVE_RESULT && interstitialAd.isLoaded()) {
				interstitialAd.show();
			}
			setResult(RESULT_OK, data);
			finish();
		}
	}

	/**
	 * Initialize resources and start the countdown before recording
	 * 
	 * @param mixAudio
	 *            Play background audio or not
	 */
	final void startRecording(boolean mixAudio) {
		if (cameraView.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			AnalyticsUtils.sendEvent(this, "RECORD VIDEO", "Front camera");
		} else {
			AnalyticsUtils.sendEvent(this, "RECORD VIDEO", "Back camera");
		}
		// State 1 makes back press refuse to stop; the button stays hidden until beginCapture
		// shows it again.
		recordButton.setVisibility(View.INVISIBLE);
		recordButton.setRecordingState(1);
		switchCameraView.setVisibility(View.INVISIBLE);
		// When preparing fails, the screen ends as canceled.
		if (prepareRecorder()) {
			if (mixAudio && audioFilePath != null) {
				prepareAudioPlayer();
			}
			countdown = 5;
			timerView.setText(countdown + "");
			scaleUpAnimation.setAnimationListener(new CountdownScaleUpListener(this));
			// The fade-out listener also gets mixAudio, the flag that beginCapture and
			// prepareAudioPlayer both depend on.
			fadeOutAnimation.setAnimationListener(new CountdownFadeOutListener(this, mixAudio));
			timerView.startAnimation(scaleUpAnimation);
		} else {
			setResult(RESULT_CANCELED, new Intent());
			finish();
		}
	}

	/**
	 * Prepare recorder for recording video
	 * 
	 * @return true if success
	 */
	private boolean prepareRecorder() {
		// The millisecond timestamp names the output file; stopRecording reads it again to build
		// the saved path.
		fileName = String.valueOf(System.currentTimeMillis());
		recorder = new MediaRecorder();
		if (cameraView.getCamera() == null) {
			AnalyticsUtils.sendEvent(this, "ERROR", "Camera is null");
			return false;
		}
		// Camera.unlock lets the media recorder take over the camera. The setters below keep
		// MediaRecorder's required order: sources, then output format, then encoders and their
		// settings.
		cameraView.getCamera().unlock();
		recorder.setCamera(cameraView.getCamera());
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		recorder.setAudioSamplingRate(44100);
		recorder.setAudioEncodingBitRate(128000);
		if (cameraView.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			CaptureActivity.orientationHint = 270;
		} else {
			orientationHint = 90;
		}
		recorder.setOrientationHint(orientationHint);
		Camera.Size videoSize = cameraView.getRecordingSize();
		// A null recording size, as when no size list was available, makes the method finish the
		// activity and return false.
		if (videoSize == null) {
			AnalyticsUtils.sendEvent(this, "ERROR", "CameraView size is null");
			Log.e("CaptureActivity", "Can't setup camera params, recording size null");
			finish();
		} else {
			recorder.setVideoSize(videoSize.width, videoSize.height);
			// Example: a 640x480 size gives 640 * 480 * 6 = 1,843,200 bits per second.
			recorder.setVideoEncodingBitRate(videoSize.width * videoSize.height * 6);
			// videoLength is in milliseconds from the intent; when it is reached, MediaRecorder
			// reports it to the info listener set below.
			recorder.setMaxDuration(videoLength);
			File file = new File(mediaStorage.getComponentDirectory() + fileName + ".mp4");
			recorder.setOutputFile(file.getAbsolutePath());
			// Prepare failures are only logged and true is still returned; beginCapture catches
			// the error if start then throws.
			try {
				recorder.prepare();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			recorder.setOnInfoListener(new CaptureInfoListener(this));
			return true;
		}
		return false;
	}

	private void releaseRecorder() {
		if (recorder != null) {
			try {
				recorder.stop(); // this will crash sometime, fine
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			// Release runs even when stop threw. The field is nulled so that a second call, such
			// as from onPause after saving, does nothing.
			recorder.release();
			recorder = null;
		}
	}

	/**
	 * If start throws, a toast is shown and the activity finishes without setting a result, so the
	 * caller sees RESULT_CANCELED.
	 */
	final void beginCapture(boolean mixAudio) {
		try {
			recorder.start();
		} catch (RuntimeException e) {
			e.printStackTrace();
			AnalyticsUtils.sendEvent(this, "ERROR", "Cannot start MediaRecorder");
			Toast.makeText(this, R.string.start_record_fail, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		if (mixAudio && audioFilePath != null) {
			// audioPlayer exists only when startRecording had the same mixAudio and a path.
			// Playback jumps to the audioStartAt offset before it starts.
			audioPlayer.seekTo(audioStartAt);
			audioPlayer.start();
		}
		recordButton.setVisibility(View.VISIBLE);

		handler.postDelayed(new CaptureStopRunnable(this), AppConfig.defaultDelayMs);

		// The start time is stamped just before the timer task is posted with no delay, so the
		// first tick measures from here.
		recordStartTime = System.currentTimeMillis();
		handler.postDelayed(timerTask, 0);
	}

	private void releaseAudioPlayer() {
		if (audioPlayer != null) {
			audioPlayer.stop();
			audioPlayer.release();
			audioPlayer = null;
		}
	}

	/**
	 * On failure the exception is only logged, leaving a created but unprepared player in the
	 * field.
	 */
	private void prepareAudioPlayer() {
		try {
			audioPlayer = new MediaPlayer();
			audioPlayer.setDataSource(audioFilePath);
			audioPlayer.prepare();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		switch (recordButton.getRecordingState()) {
		case 0:
		case 3:
			cameraView.releaseCamera();
			setResult(RESULT_CANCELED, new Intent());
			finish();
			break;
		case 1:
			Toast.makeText(this, R.string.cannot_stop_recording, Toast.LENGTH_SHORT).show();
			break;
		case 2:
			// Setting state 3 before stopping means a further back press takes the cancel branch.
			recordButton.setRecordingState(3);
			stopRecording(true);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// requestWindowFeature must come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mediaStorage = new MediaStorage(this);
		Intent intent = getIntent();
		audioFilePath = intent.getStringExtra("audio file path");
		audioStartAt = intent.getIntExtra("audio start at", 0);
		// Missing extras fall back to no audio path, start offset 0, the first duration option,
		// aspect ratio 1.0 and audio file type 0.
		videoLength = intent.getIntExtra("video length", AppConfig.durationOptions[0]);
		aspectRatio = intent.getFloatExtra("aspect ratio", 1.0f);
		audioFileType = intent.getIntExtra("audio file type", 0);
		setContentView(R.layout.activity_capture);
		cameraView = (CameraView) findViewById(R.id.sv_camera);
		// Needs aspectRatio read and cameraView found first, since it uses both.
		adjustPreviewLayout();
		recordButton = (RecordButton) findViewById(R.id.btn_record);
		recordButton.setButtonType(0);
		recordButton.setOnClickListener(recordClickListener);
		recordingTimeView = (TextView) findViewById(R.id.tv_recording_time);
		recordingTimeView.setText(TimeFormatter.format(videoLength, true));
		timerView = (TextView) findViewById(R.id.tv_timer);

		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

		AdRequest adRequest = new AdRequest.Builder().build();

		interstitialAd.loadAd(adRequest);

		scaleUpAnimation = AnimationUtils.loadAnimation(this, R.anim.timer_scaleup_animation);
		fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.timer_fadeout_animation);
		handler = new Handler();
		switchCameraView = (ImageView) findViewById(R.id.iv_switch_camera);
		if (Camera.getNumberOfCameras() < 2) {
			switchCameraView.setVisibility(View.INVISIBLE);
		} else
			switchCameraView.setOnClickListener(new SwitchCameraClickListener(this));
		// The camera is opened only here and not in onResume. onPause releases it and onRestart
		// ends the screen as canceled, so returning to the screen never reopens it.
		cameraView.openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
		// Paired with AudioUtils.restore in onPause, using the same audioFileType.
		AudioUtils.prepare(this, audioFileType);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AudioUtils.restore(this, audioFileType);
		stopRecording(false);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		cameraView.releaseCamera();
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
