// A working replacement for FFmpegKit's Session: what a run of the ffmpeg binary ended with.
package com.arthenica.ffmpegkit;

public interface Session {

    /** The process's exit value, or null when it could not be started. */
    ReturnCode getReturnCode();

    SessionState getState();

    /** The stack trace of the error that kept the process from running, else null. */
    String getFailStackTrace();
}
