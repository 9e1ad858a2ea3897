/*
 * Forwards the recorder's max-duration event to CaptureActivity, so the take ends the same way as
 * a manual stop.
 */
package com.garnevan.acapella.activity;

import android.media.MediaRecorder;

/**
 * Saves the take when the recorder reaches the video length.
 */
class CaptureInfoListener implements MediaRecorder.OnInfoListener {
    private final CaptureActivity activity;

    CaptureInfoListener(CaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            // Other info codes are ignored; state 3 is set before stopping, the same order
            // CaptureClickListener's stop case keeps.
            activity.recordButton.setRecordingState(3);
            activity.stopRecording(true);
        }
    }
}
