/*
 * Persists one project and two integer settings in the default SharedPreferences of the given
 * Context. A project is serialised with Gson into a JSON string under a fixed key and parsed back
 * into a ProjectData on read. The status and the colour sit under their own keys. Writes use
 * apply, which updates the in-memory preferences at once and queues the disk write.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import app.clip.ClipRegion;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class ProjectStore {

    /**
     * Gson fills this holder by field name, so renaming a field changes the stored JSON, and
     * projects saved earlier then come back without that value.
     */
    public static class ProjectData {
        public List<ClipRegion> segments;
        public int startPosition;
        public String title;
        public String path;
        public int duration;
        public int status;

        /**
         * Each parameter goes into the field on the same line, in order: videoLength into
         * startPosition, outputPath into title, audioPath into path, audioStartAt into duration
         * and audioFileType into status.
         */
        public ProjectData(List<ClipRegion> segments, int videoLength, String outputPath,
                           String audioPath, int audioStartAt, int audioFileType) {
            this.segments = segments;
            this.startPosition = videoLength;
            this.title = outputPath;
            this.path = audioPath;
            this.duration = audioStartAt;
            this.status = audioFileType;
        }
    }

    private Context context;
    private SharedPreferences prefs;

    public ProjectStore(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public int getColorSetting() {
        // White is returned until setColorSetting has stored a value.
        return prefs.getInt("color_Setting_key", Color.WHITE);
    }

    public ProjectData getProject() {
        final String projectKey = "full_video_project_key";
        // This is null both when nothing was ever saved and after saveProject(null), because
        // writing a null string leaves nothing under the key.
        String json = prefs.getString(projectKey, null);

        if (json == null) {
            return null;
        } else {
            Gson gson = new Gson();
            // The anonymous TypeToken subclass captures the full type, so Gson also rebuilds the
            // List<ClipRegion> field from its declared generic type.
            Type type = new TypeToken<ProjectData>(){}.getType();

            return gson.fromJson(json, type);
        }
    }

    public int getProjectStatus() {
        final String projectStatusKey = "video_project_status_key";
        // -1 is returned when no status has been stored yet.
        return prefs.getInt(projectStatusKey, -1);
    }

    public void setColorSetting(int color) {
        prefs.edit().putInt("color_Setting_key", color).apply();
    }

    public void saveProject(ProjectData data) {
        final String projectKey = "full_video_project_key";

        if (data == null) {
            prefs.edit().putString(projectKey, null).apply();
        } else {
            Gson gson = new Gson();
            String json = gson.toJson(data);

            prefs.edit().putString(projectKey, json).apply();
        }
    }

    public void setProjectStatus(int status) {
        final String projectStatusKey = "video_project_status_key";
        prefs.edit().putInt(projectStatusKey, status).apply();
    }
}
