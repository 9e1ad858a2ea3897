/*
 * Alternates with CountdownScaleUpListener to run the pre-capture countdown: each fade-out either
 * shows the next lower number with a new scale-up or, at 1, starts the capture.
 */
package com.garnevan.acapella.activity;

import android.view.View;
import android.view.animation.Animation;

/**
 * After each fade-out, counts down and scales up the next number, or after 1 begins the capture.
 */
class CountdownFadeOutListener implements Animation.AnimationListener {
    private final CaptureActivity activity;
    private final boolean mixAudio;

    CountdownFadeOutListener(CaptureActivity activity, boolean mixAudio) {
        this.activity = activity;
        this.mixAudio = mixAudio;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        activity.timerView.setVisibility(View.INVISIBLE);
        // Starting at 3, the first two fade-outs show 2 and 1; the third calls beginCapture with
        // the mixAudio given at construction.
        if (activity.countdown > 1) {
            activity.countdown--;
            activity.timerView.setText(activity.countdown + "");
            activity.timerView.startAnimation(activity.scaleUpAnimation);
        } else {
            activity.beginCapture(mixAudio);
        }
    }
}
