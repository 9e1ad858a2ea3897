package com.garnevan.acapella.activity;

/**
 * Runs defaultDelayMs after the take started: from then on the take may be stopped (state 1
 * becomes 2).
 */
class CaptureStopRunnable implements Runnable {
    private final CaptureActivity activity;

    CaptureStopRunnable(CaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.recordButton.getRecordingState() == 1) {
            activity.recordButton.setRecordingState(2);
        }
    }
}
