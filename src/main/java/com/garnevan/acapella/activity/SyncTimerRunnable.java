package com.garnevan.acapella.activity;

import util.TimeFormatter;

/**
 * Shows the time left of the take on recordingTimeView, reposted every 500 ms while any is left.
 */
class SyncTimerRunnable implements Runnable {
    private final SyncSetupActivity activity;

    SyncTimerRunnable(SyncSetupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        long left = activity.recordLength - (System.currentTimeMillis() - activity.recordStartTime);
        if (left > 0) {
            activity.recordingTimeView.setText(TimeFormatter.format(left, true));
            activity.handler.postDelayed(this, 500);
        }
    }
}
