package com.garnevan.acapella.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;

import logging.AppLog;

/**
 * Off the UI thread: turns each take's sound into WAV, loads the peaks of the reference track and
 * of each take, and averages computeLatency over the takes whose sound was converted. On the UI
 * thread the latency is shown, kept in the screen and returned as its result.
 */
class SyncLatencyTask extends AsyncTask<Void, Void, Long> {
    private final SyncSetupActivity activity;

    SyncLatencyTask(SyncSetupActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Long doInBackground(Void... params) {
        activity.referencePeaks = new short[1200];
        activity.loadPeaks(activity.mediaStorage.getSyncAudioPath(), activity.referencePeaks);
        int takes = activity.syncFilePaths.size();
        activity.syncPeaks = new short[takes][1200];
        long total = 0;
        int converted = 0;
        for (int i = 0; i < takes; i++) {
            String path = activity.syncFilePaths.get(i);
            // bitexact keeps ffmpeg's metadata out, so the WAV header is the 44 bytes loadPeaks skips.
            FFmpegSession session = FFmpegKit.execute("-y -i \"" + path + ".mp4\" -vn -acodec pcm_s16le"
                    + " -ac 1 -ar 44100 -fflags +bitexact \"" + path + ".wav\"");
            if (!ReturnCode.isSuccess(session.getReturnCode())) {
                AppLog.error("Cannot convert " + path + ".mp4 to WAV");
                continue;
            }
            activity.loadPeaks(path + ".wav", activity.syncPeaks[i]);
            total += activity.computeLatency(i);
            converted++;
        }
        return converted == 0 ? 0 : total / converted;
    }

    @Override
    protected void onPostExecute(Long latency) {
        activity.latency = latency;
        activity.finished = true;
        activity.warningView.setText(latency + " ms");
        Intent data = new Intent();
        data.putExtra("latency", latency.longValue());
        activity.setResult(Activity.RESULT_OK, data);
    }
}
