package support;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds the given preferences and hands out their editor.
 */
public class PreferenceWrapper {
    private final SharedPreferences prefs;

    public PreferenceWrapper(Context context, SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public SharedPreferences.Editor edit() {
        return prefs.edit();
    }
}
