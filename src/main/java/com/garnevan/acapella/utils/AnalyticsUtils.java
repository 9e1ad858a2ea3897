package com.garnevan.acapella.utils;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsUtils {

    /**
     * Logs an event named after the category, e.g. "RECORD VIDEO" gives "record_video", with the
     * action as its parameter.
     */
    public static void sendEvent(Context context, String category, String action) {
        Bundle params = new Bundle();
        params.putString("action", action);
        FirebaseAnalytics.getInstance(context)
                .logEvent(category.toLowerCase().replace(' ', '_'), params);
    }
}
