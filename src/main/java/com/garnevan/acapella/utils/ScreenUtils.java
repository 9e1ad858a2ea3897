/*
 * Measures the default display in pixels and its width-to-height ratio.
 */
package com.garnevan.acapella.utils;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Pair;

public class ScreenUtils {

    /**
     * Screen width and height in pixels.
     */
    public static Pair<Integer, Integer> getScreenSize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // getMetrics fills the object in place; its sizes follow the current rotation.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return new Pair<>(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Width / height, e.g. 1080 x 1920 gives 0.5625.
     */
    public static float getAspectRatio(Activity activity) {
        Pair<Integer, Integer> size = getScreenSize(activity);
        // The float cast avoids integer division, which would give 0 for any portrait screen.
        return (float) size.first / size.second;
    }
}
