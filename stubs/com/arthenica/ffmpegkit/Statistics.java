// A working replacement for FFmpegKit's Statistics: the progress from one of ffmpeg's "time=" reports.
package com.arthenica.ffmpegkit;

public class Statistics {

    private final double time;

    Statistics(double time) {
        this.time = time;
    }

    /** Milliseconds of output written so far. */
    public double getTime() {
        return time;
    }
}
