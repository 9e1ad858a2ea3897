package com.garnevan.acapella.activity;

import android.view.View;
import android.widget.Toast;

import com.garnevan.acapella.R;

/**
 * Buttons of SyncSetupActivity: stop leaves the screen; start and the record button go by the
 * record button's state as in CaptureClickListener: 0 begins the five takes, 1 refuses, 2 ends
 * the take.
 */
class SyncClickListener implements View.OnClickListener {
    private final SyncSetupActivity activity;

    SyncClickListener(SyncSetupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (v == activity.stopButton) {
            activity.cameraView.releaseCamera();
            activity.finish();
            return;
        }
        switch (activity.recordButton.getRecordingState()) {
        case 0:
            activity.startButton.setEnabled(false);
            activity.startRecording();
            break;
        case 1:
            Toast.makeText(activity, R.string.cannot_stop_recording, Toast.LENGTH_SHORT).show();
            break;
        case 2:
            activity.recordButton.setRecordingState(3);
            SyncInfoListener.endTake(activity);
        }
    }
}
