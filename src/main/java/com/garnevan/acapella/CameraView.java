/*
 * Wraps a SurfaceView around the legacy Camera API. openCamera picks a camera by facing. Once the
 * surface reports its size, surfaceChanged calls configureCamera and then startPreview.
 * configureCamera chooses a preview size from the surface dimensions and a recording size of the
 * same shape at a height of 480; recorders read it back through getRecordingSize, together with
 * getCamera and getCameraFacing. openCamera must run before configureCamera or startPreview, and
 * releaseCamera clears the camera so that a later open starts fresh.
 */
package com.garnevan.acapella;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.garnevan.acapella.dialog.MessageDialogBuilder;

import java.io.IOException;
import java.util.List;

/**
 * Wrapper class around a SurfaceView for Camera preview
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Null until openCamera succeeds and again after releaseCamera; surfaceChanged does nothing
	 * while it is null.
	 */
	private Camera camera;
	private SurfaceHolder holder;
	private Size recordingSize;
	private boolean previewing = false;
	private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;

	public CameraView(Context context, AttributeSet attrs) {
		super(context, attrs);

		holder = getHolder();
		holder.addCallback(this);
	}

	/**
	 * Returns the size whose ratio is within 0.05 of width/height and whose height is nearest the
	 * requested height. If no size passes the ratio test, it returns the nearest height regardless
	 * of shape. Ties keep the earlier list entry because the comparisons are strict, and a null or
	 * empty list yields null. Example: for a 1440x1080 target (ratio 1.333), a 1920x1080 size
	 * (1.778) fails the ratio test and 1440x1080 passes.
	 */
	private Size chooseOptimalSize(List<Size> sizeList, int width, int height) {
		final double ASPECT_TOLERANCE = 0.05;
		double targetRatio = (double) width / height;
		if (sizeList == null)
			return null;

		Size optimalSize = null;
		// Starting at 2160 means a size of matching shape whose height is 2160 or more from the
		// target is never picked in the first pass.
		double minDiff = 2160.0;

		// attempt to match aspect ratio and find best match of height
		for (Size size : sizeList) {
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
				continue;
			if (Math.abs(size.height - height) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - height);
			}
		}

		// cannot find match so discard aspect ratio, find best match of height
		if (optimalSize == null) {
			// Restarting from Double.MAX_VALUE lets any size win, so a non-empty list always
			// yields a result.
			minDiff = Double.MAX_VALUE;
			for (Size size : sizeList) {
				if (Math.abs(size.height - height) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - height);
				}
			}
		}
		return optimalSize;
	}

	public void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			previewing = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the first camera reported with the requested facing and records that facing. An open
	 * error shows a message dialog, which needs the view's context to be an Activity.
	 */
	public void openCamera(int facing) {
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == facing) {
				try {
					camera = Camera.open(i);
					this.cameraFacing = facing;
					if (cameraInfo.canDisableShutterSound) {
						camera.enableShutterSound(false);
					}
				} catch (RuntimeException e) {
					e.printStackTrace();
					Activity activity = (Activity) getContext();
					new MessageDialogBuilder(activity, R.string.camera_null_msg).create().show();
					return;
				}
				break;
			}
		}
		// When no camera has the requested facing, camera 0 is opened and recorded as
		// back-facing.
		if (camera == null) {
			// This fallback runs only while camera is null, so a camera still held from an earlier
			// open skips it; beginSync releases the camera before reopening.
			try {
				camera = Camera.open(0);
			} catch (RuntimeException e) {
				e.printStackTrace();
				Activity activity = (Activity) getContext();
				new MessageDialogBuilder(activity, R.string.camera_null_msg).create().show();
				return;
			}
			this.cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
		}
	}

	public void configureCamera(int width, int height) {
		Camera.Parameters params = camera.getParameters();

		List<Size> sizeList = params.getSupportedPreviewSizes();
		List<Size> videoSizeList = params.getSupportedVideoSizes();

		if (videoSizeList == null) {
			videoSizeList = params.getSupportedPreviewSizes();
		}

		// The surface height goes in as the target width and the width as the target height. A
		// surface 1080 wide and 1440 high is therefore matched against 1440/1080 = 1.333, and
		// setDisplayOrientation(90) below rotates the preview.
		Size bestPreviewSize = chooseOptimalSize(sizeList, height, width);
		float previewRatio = 1.0f * bestPreviewSize.height / bestPreviewSize.width;
		// The recording size keeps the preview's shape at a height of 480. Example: a 1280x720
		// preview gives ratio 0.5625 and targetWidth = 853, so the target is 853 wide, 480 high.
		int targetWidth = (int) (480 / previewRatio);
		int targetHeight = 480;
		recordingSize = chooseOptimalSize(videoSizeList, targetWidth, targetHeight);
		camera.setDisplayOrientation(90);
		params.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
		camera.setParameters(params);
	}

	/**
	 * Nulling the field makes repeated calls do nothing and lets a later openCamera reach its
	 * fallback.
	 */
	public void releaseCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	public Camera getCamera() {
		return camera;
	}

	public int getCameraFacing() {
		return cameraFacing;
	}

	/**
	 * Back-facing maps to front; any other value maps to back-facing.
	 */
	public int getOtherCameraFacing() {
		int otherFacing;
		if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK)
			otherFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		else
			otherFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
		return otherFacing;
	}

	public Size getRecordingSize() {
		return recordingSize;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Runs whenever the surface gets a size: it stops a running preview, reconfigures for the
		// new width and height, and restarts the preview.
		if (camera != null) {
			if (previewing) {
				camera.stopPreview();
			}
			configureCamera(width, height);
			startPreview();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
