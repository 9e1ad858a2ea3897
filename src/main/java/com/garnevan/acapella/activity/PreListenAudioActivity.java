/*
 * Plays the audio file named by the "merged audio path" extra, under a MediaController that stays
 * on screen until the screen closes. onCreate sets up the player, the controller and its "always
 * show" tag, then prepares and starts playback in one synchronous step. If the data source cannot
 * be read, the screen closes. The prepared listener connects the controller to the player through
 * a MediaPlayerWrapper and shows it. The back key in the controller and onDestroy both go through
 * releasePlayback.
 */
package com.garnevan.acapella.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.Toast;

import com.garnevan.acapella.R;

import app.ui.MediaPlayerWrapper;

import java.io.IOException;

import util.ActivityLogger;

public class PreListenAudioActivity extends Activity {
	private MediaController mediaController;
	private MediaPlayer mediaPlayer;
	private String audioPath;
	private Handler handler = new Handler();
	
	private void releasePlayback() {
		if (mediaController != null) {
			// Retag first: the overridden hide() re-shows the controller while the tag is "always
			// show", so without this it would never go away.
			mediaController.setTag("hide when need");
			mediaController.hide();
		}
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			// Nulling marks the player released, so a second call, such as the back key followed
			// by onDestroy, skips it.
			mediaPlayer = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.activity_prelisten);
		
		Intent intent = getIntent();
		audioPath = intent.getStringExtra("merged audio path");

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				// mediaController is assigned further down, but before prepare() runs, so it is
				// set when this listener fires; moving prepare() above that assignment would break
				// this.
				mediaController.setMediaPlayer(new MediaPlayerWrapper(mediaPlayer));
				mediaController.setAnchorView(findViewById(R.id.anchor_view));
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						mediaController.setEnabled(true);
						// A timeout of 0 keeps the controller up with no automatic hide.
						mediaController.show(0);
					}
				});
			}
		});
		mediaController = new MediaController(this){
			
			@Override
			public boolean dispatchKeyEvent(KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					releasePlayback();
					finish();
				}
				return super.dispatchKeyEvent(event);
			}
			
			/**
			 * keep controller shown while it is tagged "always show"
			 */
			@Override
			public void hide() {
				// The tag is set right after construction; only releasePlayback changes it.
				if (getTag().equals("always show")) 
					show(0);
				else 
					super.hide();
			}
		};
		mediaController.setTag("always show");
		try {
			mediaPlayer.setDataSource(audioPath);
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (IOException e) {
			e.printStackTrace();
			// Nothing to play: the screen says so and closes.
			Toast.makeText(this, R.string.cannot_select_audio, Toast.LENGTH_LONG).show();
			mediaPlayer.release();
			// Nulled so that releasePlayback, reached through onDestroy after finish(), does not
			// touch the released player.
			mediaPlayer = null;
			finish();
		}
		
	}

	@Override
	protected void onDestroy() {
		releasePlayback();
		super.onDestroy();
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
