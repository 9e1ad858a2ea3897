/*
 * Measures audio delay by recording short takes while a sync audio track plays, then comparing
 * where the loudest moment falls against a reference. Each take is an MP4 of up to 3000 ms, named
 * sync1 to sync5 from remainingCount. startRecording prepares the recorder and player, starts them
 * back to back and schedules the stop runnable and the timer. loadPeaks reduces a WAV file to at
 * most 1200 per-slot maxima, and computeLatency turns the slot offset between the reference peaks
 * and one take's peaks into a delay. beginSync frees the recorder and player, then either launches
 * the latency task or reopens the camera for another take.
 */
package com.garnevan.acapella.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.AppConfig;
import com.garnevan.acapella.CameraView;
import com.garnevan.acapella.MediaStorage;
import com.garnevan.acapella.R;
import com.garnevan.acapella.RecordButton;
import com.garnevan.acapella.utils.AnalyticsUtils;
import com.garnevan.acapella.utils.AudioUtils;
import com.garnevan.acapella.utils.ScreenUtils;
import util.TimeFormatter;
import com.garnevan.acapella.utils.WavUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity help user determine delay
 */
public class SyncSetupActivity extends Activity {
	CameraView cameraView;
	RecordButton recordButton;
	TextView recordingTimeView, warningView;
	long recordStartTime;
	Handler handler;
	MediaStorage mediaStorage;
	/**
	 * One entry per prepared take, stored without the .mp4 extension, in the order the takes were
	 * prepared.
	 */
	List<String> syncFilePaths;
	short[] referencePeaks;
	short[][] syncPeaks;
	long latency = 0;
	int recordLength, remainingCount;
	private MediaPlayer audioPlayer;
	private MediaRecorder recorder;
	private boolean determineAgain = false;
	boolean finished = false;
	Button startButton, stopButton;

	private View.OnClickListener clickListener = new SyncClickListener(this);

	private Runnable timerTask = new SyncTimerRunnable(this);

	/**
	 * Find peak index, ignoring the first values
	 * 
	 * @return index which contain peak
	 */
	private int findPeakIndex(short[] peaks) {
		int index = 0;
		short max = Short.MIN_VALUE;
		// Slots below 12 are skipped. Among the rest the earliest maximum wins because the
		// comparison is strict, and an array of 12 or fewer entries gives 0.
		final int IGNORE_UNTIL = 12;
		for (short i = IGNORE_UNTIL; i < peaks.length; i++) {
			if (peaks[i] > max) {
				max = peaks[i];
				index = i;
			}
		}
		return index;
	}

	long computeLatency(int takeIndex) {
		// 3000 spread over 1200 slots makes each slot 2.5, matching recordLength. Multiplying
		// before dividing keeps integer precision: a reference peak at slot 420 and a take peak at
		// 400 give 20 * 3000 / 1200 = 50. A take whose peak comes later gives a negative value.
		return ((findPeakIndex(referencePeaks) - findPeakIndex(syncPeaks[takeIndex])) * 3000)
				/ 1200;
	}

	/**
	 * Sizes a 3:4 preview the same way as the capture screen, but applies no aspect-ratio margins.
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
	}

	/**
	 * Keeps in peaks[i] the largest value seen in slot i, including a larger one already in the
	 * array, so indices up to 1199 can be written. Each slot reads 110 samples' worth of bytes but
	 * checks only every fourth 16-bit value. At 16 bits a slot is 220 bytes, or 110 shorts, and j
	 * visits 0, 4, ..., 108, which is 28 values. A missing file leaves peaks untouched.
	 */
	final void loadPeaks(String filePath, short[] peaks) {
		File file = new File(filePath);
		FileInputStream fis;
		try {
			fis = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		int bitDepth = WavUtils.getBitDepth(file);
		// A bit depth of 0 from WavUtils falls back to 16.
		if (bitDepth == 0)
			bitDepth = 16;
		int bytesPerSample = bitDepth / 8;
		byte[] buffer = new byte[110 * bytesPerSample];
		try {
			// skip the WAV header
			fis.skip(44);
			int i = 0;
			while (fis.read(buffer, 0, 110 * bytesPerSample) != -1) {
				ByteBuffer bb = ByteBuffer.wrap(buffer);
				// WAV data is little-endian; values are always read as 16-bit shorts, whatever
				// bitDepth is.
				bb.order(ByteOrder.LITTLE_ENDIAN);
				ShortBuffer sb = bb.asShortBuffer();
				sb.rewind();
				int sbSize = sb.remaining();
				for (int j = 0; j < sbSize; j += 4) {
					try {
						short value = sb.get(j);
						if (i < 1200) {
							if (peaks[i] < value)
								peaks[i] = value;
						}
					} catch (BufferUnderflowException e) {
						e.printStackTrace();
						break;
					}
				}
				i++;
				// Reading stops after 1200 slots, the count computeLatency divides by.
				if (i == 1200)
					break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	void beginSync(boolean toShowLatency) {
		// Both branches first free the recorder and the player.
		releaseRecorder();
		releaseAudioPlayer();
		if (toShowLatency) {
			// Runs on the shared thread pool rather than AsyncTask's serial default executor.
			new SyncLatencyTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			cameraView.releaseCamera();
			// Reopens the front camera, then configures it with the view's current size and starts
			// the preview directly, without waiting for a surface change.
			cameraView.openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
			cameraView.configureCamera(cameraView.getWidth(), cameraView.getHeight());
			cameraView.startPreview();
		}
	}

	private boolean prepareRecorder() {
		recorder = new MediaRecorder();
		// Requires the camera opened in onResume and a recording size set by configureCamera.
		cameraView.getCamera().unlock();
		recorder.setCamera(cameraView.getCamera());
		recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		recorder.setAudioSamplingRate(44100);
		recorder.setAudioEncodingBitRate(128000);
		int orientationHint = 90;
		if (cameraView.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			orientationHint = 270;
		}
		recorder.setOrientationHint(orientationHint);
		Camera.Size recordingSize = cameraView.getRecordingSize();
		recorder.setVideoSize(recordingSize.width, recordingSize.height);
		recorder.setVideoEncodingBitRate(recordingSize.width * recordingSize.height * 6);
		recorder.setMaxDuration(recordLength);

		// With remainingCount at 5 the name is sync1; at 1 it is sync5.
		String filePath = mediaStorage.getSyncDirectory() + "sync" + (5 - remainingCount + 1);
		syncFilePaths.add(filePath);
		File file = new File(filePath + ".mp4");
		recorder.setOutputFile(file.getAbsolutePath());
		try {
			recorder.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		recorder.setOnInfoListener(new SyncInfoListener(this));
		return true;
	}

	private void releaseRecorder() {
		if (recorder != null) {
			try {
				recorder.stop(); // this will crash sometime, fine
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			// reset returns the recorder to its idle state before release.
			recorder.reset();
			recorder.release();
			recorder = null;
		}
	}

	private void releaseAudioPlayer() {
		if (audioPlayer != null) {
			audioPlayer.stop();
			audioPlayer.reset();
			audioPlayer.release();
			audioPlayer = null;
		}
	}

	private void prepareAudioPlayer() {
		try {
			audioPlayer = new MediaPlayer();
			audioPlayer.setDataSource(mediaStorage.getSyncAudioPath());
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

	final void startRecording() {
		recordButton.setRecordingState(1);
		if (prepareRecorder()) {
			prepareAudioPlayer();
			try {
				// The recorder starts first and the audio right after it, so the recorded take
				// captures the track's delay relative to capture.
				recorder.start();
			} catch (RuntimeException e) {
				e.printStackTrace();
				AnalyticsUtils.sendEvent(this, "ERROR", "Cannot start MediaRecorder");
				Toast.makeText(this, R.string.start_record_fail, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			audioPlayer.start();
			handler.postDelayed(new SyncStopRunnable(this), AppConfig.defaultDelayMs);
			recordStartTime = System.currentTimeMillis();
			handler.postDelayed(timerTask, 0);
		}
	}

	@Override
	public void onBackPressed() {
		// Once finished is true, back press is ignored.
		if (!finished) {
			cameraView.releaseCamera();
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// 3000 ms per take, used for the max duration and the time label.
		recordLength = 3000;
		setContentView(R.layout.activity_sync_setup);
		cameraView = (CameraView) findViewById(R.id.sv_camera);
		adjustPreviewLayout();
		recordButton = (RecordButton) findViewById(R.id.btn_record);
		recordButton.setButtonType(0);
		recordButton.setOnClickListener(clickListener);
		recordingTimeView = (TextView) findViewById(R.id.tv_recording_time);
		recordingTimeView.setText(TimeFormatter.format(recordLength, true));
		warningView = (TextView) findViewById(R.id.tv_warning);
		handler = new Handler();
		remainingCount = 5;
		syncFilePaths = new ArrayList<String>();
		mediaStorage = new MediaStorage(this);
		determineAgain = getIntent().getBooleanExtra("determine latency again", false);
		startButton = (Button) findViewById(R.id.btn_start);
		stopButton = (Button) findViewById(R.id.btn_stop);
		startButton.setOnClickListener(clickListener);
		stopButton.setOnClickListener(clickListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AudioUtils.restore(this, 0);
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
		// Opened on every resume and released by onBackPressed or onRestart; onPause only restores
		// the audio settings that AudioUtils.prepare changes here.
		cameraView.openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
		AudioUtils.prepare(this, 0);
	}

}
