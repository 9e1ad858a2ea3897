package com.garnevan.acapella.activity;

import android.view.View;

/**
 * Reopens the other camera and restarts its preview at the current view size.
 */
class SwitchCameraClickListener implements View.OnClickListener {
    private final CaptureActivity activity;

    SwitchCameraClickListener(CaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        int otherFacing = activity.cameraView.getOtherCameraFacing();
        activity.cameraView.releaseCamera();
        activity.cameraView.openCamera(otherFacing);
        // A camera that fails to open has shown its dialog and leaves nothing to preview.
        if (activity.cameraView.getCamera() != null) {
            activity.cameraView.configureCamera(activity.cameraView.getWidth(),
                    activity.cameraView.getHeight());
            activity.cameraView.startPreview();
        }
    }
}
