/*
 * Other half of the countdown loop with CountdownFadeOutListener: it makes timerView visible as
 * each number's scale-up starts and chains the fade-out when it ends.
 */
package com.garnevan.acapella.activity;

import android.view.View;
import android.view.animation.Animation;

/**
 * Shows the countdown number while it scales up, then fades it out.
 */
class CountdownScaleUpListener implements Animation.AnimationListener {
    private final CaptureActivity activity;

    CountdownScaleUpListener(CaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Undoes the INVISIBLE that the fade-out listener sets before each new number.
        activity.timerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        activity.timerView.startAnimation(activity.fadeOutAnimation);
    }
}
