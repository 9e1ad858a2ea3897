package com.garnevan.acapella.activity;

import android.media.MediaRecorder;

/**
 * Ends the take when the recorder reaches the take length.
 */
class SyncInfoListener implements MediaRecorder.OnInfoListener {
    private final SyncSetupActivity activity;

    SyncInfoListener(SyncSetupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            activity.recordButton.setRecordingState(3);
            endTake(activity);
        }
    }

    /**
     * Drops the take's pending timer and stop task, then records the next of five takes on a
     * reopened preview, or after the fifth computes the latency.
     */
    static void endTake(SyncSetupActivity activity) {
        activity.handler.removeCallbacksAndMessages(null);
        activity.remainingCount--;
        if (activity.remainingCount > 0) {
            activity.beginSync(false);
            activity.startRecording();
        } else {
            activity.beginSync(true);
        }
    }
}
