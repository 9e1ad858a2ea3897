// A working replacement for FFmpegKit's Log: one line that the ffmpeg process wrote to stderr.
package com.arthenica.ffmpegkit;

public class Log {

    private final String message;

    Log(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
