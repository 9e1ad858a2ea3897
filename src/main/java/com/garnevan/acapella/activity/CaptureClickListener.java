package com.garnevan.acapella.activity;

import android.view.View;
import android.widget.Toast;

import com.garnevan.acapella.R;

/**
 * The record button of CaptureActivity, by state as onBackPressed reads them: 0 starts with the
 * backing track, 1 refuses, 2 stops and saves.
 */
class CaptureClickListener implements View.OnClickListener {
    private final CaptureActivity activity;

    CaptureClickListener(CaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (activity.recordButton.getRecordingState()) {
        case 0:
            activity.startRecording(true);
            break;
        case 1:
            Toast.makeText(activity, R.string.cannot_stop_recording, Toast.LENGTH_SHORT).show();
            break;
        case 2:
            activity.recordButton.setRecordingState(3);
            activity.stopRecording(true);
        }
    }
}
