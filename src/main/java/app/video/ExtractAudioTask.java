package app.video;

import android.os.AsyncTask;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;

import logging.AppLog;

public class ExtractAudioTask extends AsyncTask<String, Void, Void> {

    @Override
    protected Void doInBackground(String... paths) {
        // paths[0] is the input and paths[1] the output. They are joined unquoted into one
        // command. -vn drops the video, and -acodec copy keeps the audio stream without
        // re-encoding.
        String cmd = "-y -i " + paths[0]
                + " -vn -acodec copy -strict -2 "
                + paths[1];
        FFmpegSession session = FFmpegKit.execute(cmd);

        if (ReturnCode.isSuccess(session.getReturnCode())) {
            // SUCCESS
            AppLog.log("ffmpeg succeeded!");
        } else if (ReturnCode.isCancel(session.getReturnCode())) {
            // CANCEL
            AppLog.log("ffmpeg canceled");
        } else {
            AppLog.log("Command failed with state %s and rc %s.%s", session.getState(), session.getReturnCode(), session.getFailStackTrace());
        }
        return null;
    }
}
