package app.video;

import android.os.AsyncTask;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;

import app.log.AppLog;

public class ExtractAudioTask extends AsyncTask<String, Void, Void> {

    @Override
    protected Void doInBackground(String... strings) {
        // strings[0] is the input and strings[1] the output. They are joined unquoted into one
        // command. -vn drops the video, and -acodec copy keeps the audio stream without
        // re-encoding.
        String cmd = "-y -i " + strings[0]
                + " -vn -acodec copy -strict -2 "
                + strings[1];
        FFmpegSession session = FFmpegKit.execute(cmd);

        if (ReturnCode.c(session.k())) {
            // SUCCESS
            AppLog.log("ffmpeg succeeded!");
        } else if (ReturnCode.b(session.k())) {
            // CANCEL
            AppLog.log("ffmpeg canceled");
        } else {
            AppLog.log("Command failed with state %s and rc %s.%s", session.l(), session.k(), session.i());
        }
        return null;
    }
}
