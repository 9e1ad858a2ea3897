/*
 * Shows a preview video on a TextureView sized to the preview ratio, with mask views placed around
 * the part the video's own aspect ratio leaves empty. The record menu item returns RESULT_OK and
 * back returns RESULT_CANCELED. onCreate reads the path and ratio and lays the view out. Playback
 * waits for the TextureView's surface: onSurfaceTextureAvailable builds a MediaPlayer bound to
 * that surface and prepares it, and the prepared callback creates the controller and starts play.
 * releasePlayers runs on every exit path and in onDestroy, and nulls both fields so a repeated
 * call does nothing.
 */
package com.garnevan.acapella.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.garnevan.acapella.R;

import app.ui.AppConfig;
import app.ui.MediaPlayerWrapper;

import java.io.IOException;

import util.ActivityLogger;

public class PreviewVideoActivity extends Activity implements
		TextureView.SurfaceTextureListener {
	private TextureView textureView;
	private MediaPlayer mediaPlayer;
	private MediaController mediaController;
	private String previewPath;
	private int initialState = -1;
	/**
	 * Video width divided by height, from the "aspect ratio" extra; 1.0 when absent.
	 */
	private float aspectRatio;

	@Override
	public void onBackPressed() {
		finishWithCancel();
	}

	private void finishWithCancel() {
		releasePlayers();
		setResult(Activity.RESULT_CANCELED, new Intent());
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Intent intent = getIntent();
		previewPath = intent.getStringExtra("preview file path");
		aspectRatio = intent.getFloatExtra("aspect ratio", 1.0f);
		setContentView(R.layout.activity_video_preview);

		textureView = findViewById(R.id.ttv_preview);
		textureView.setSurfaceTextureListener(this);
		adjustVideoLayout();
	}

	private void adjustVideoLayout() {

		int adjustedWidth, adjustedHeight;	
		// When screenAspectRatio exceeds previewRatio, the view takes the full screen height and a
		// width of height times ratio: screenHeight 1000 and previewRatio 0.75 give 750 by 1000.
		// Otherwise it takes the full width: screenWidth 720 gives 720 by 960.
		if (AppConfig.screenAspectRatio > AppConfig.previewRatio) {
			adjustedWidth = (int) (AppConfig.screenHeight * AppConfig.previewRatio);
			adjustedHeight = AppConfig.screenHeight;
		} else {
			adjustedWidth = AppConfig.screenWidth;
			adjustedHeight = (int) (adjustedWidth / AppConfig.previewRatio);
		}
		RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(
				adjustedWidth, adjustedHeight);
		newParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		newParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		textureView.setLayoutParams(newParams);
		
		// video has relatively greater width
		if (aspectRatio > AppConfig.previewRatio) {
			// Example: a 750 by 1000 view with aspectRatio 1.5 shows the video 500 high, so the
			// margin is (1000 - 500) / 2 = 250, and both masks get a margin of -250 on the side
			// facing the picture.
			int verticalMargin = adjustedHeight
					- (int) (adjustedWidth / aspectRatio);
			verticalMargin /= 2;

			View topMask = findViewById(R.id.view_1);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) topMask
					.getLayoutParams();
			lp.bottomMargin = -verticalMargin;
			topMask.setLayoutParams(lp);

			View bottomMask = findViewById(R.id.view_2);
			lp = (RelativeLayout.LayoutParams) bottomMask.getLayoutParams();
			lp.topMargin = -verticalMargin;
			bottomMask.setLayoutParams(lp);
		} else if (aspectRatio < AppConfig.previewRatio) {
			// video has relatively greater height
			int horizontalMargin = adjustedWidth
					- (int) (adjustedHeight * aspectRatio);
			horizontalMargin /= 2;

			View leftMask = findViewById(R.id.view_3);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) leftMask
					.getLayoutParams();
			lp.rightMargin = -horizontalMargin;
			leftMask.setLayoutParams(lp);

			View rightMask = findViewById(R.id.view_4);
			lp = (RelativeLayout.LayoutParams) rightMask.getLayoutParams();
			lp.leftMargin = -horizontalMargin;
			rightMask.setLayoutParams(lp);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.preview, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		releasePlayers();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_record:
			// Release before finishing, so the player is stopped as soon as the choice is made;
			// the result carries an empty intent.
			releasePlayers();
			setResult(Activity.RESULT_OK, new Intent());
			finish();
			break;
		}
		// The item is still passed to the superclass, and its answer is returned.
		return super.onOptionsItemSelected(item);
	}

	private void releasePlayers() {
		if (mediaController != null) {
			mediaController.hide();
			mediaController = null;
		}
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
			int height) {

		// The player draws its frames into this Surface, which wraps the TextureView's texture.
		Surface videoSurface = new Surface(surface);
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(previewPath);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setSurface(videoSurface);

			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					// The controller exists only after preparing, so onTouchEvent and
					// releasePlayers check it for null before then.
					mediaController = new MediaController(
							PreviewVideoActivity.this) {

						@Override
						public boolean dispatchKeyEvent(KeyEvent event) {
							if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
								// Back stops playback and returns RESULT_CANCELED, the same as
								// onBackPressed; the event still goes on to the superclass.
								finishWithCancel();
							}
							return super.dispatchKeyEvent(event);
						}
					};

					mediaController.setMediaPlayer(new MediaPlayerWrapper(
							mediaPlayer));

					mediaController.setAnchorView(textureView);
					mediaController.setEnabled(true);
					mediaController.show();
					// Play starts in the prepared callback, after the controller is bound to the
					// player.
					mediaPlayer.start();
				}
			});

			// prepare() runs synchronously on the UI thread while the surface callback is being
			// handled.
			mediaPlayer.prepare();

		} catch (IllegalArgumentException | SecurityException
				| IllegalStateException | IOException e) {
			// A failure is only logged; the screen stays open with no controller.
			e.printStackTrace();
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// Returning true lets the TextureView release the SurfaceTexture, which nothing else does.
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) {
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {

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

	/**
	 * show controller on touch
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the first touch of a gesture shows the controller; before preparing there is none
		// to show.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (mediaController != null)
				mediaController.show();
		}
		// Returning false leaves the touch unconsumed.
		return false;
	}
}
