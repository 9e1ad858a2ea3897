// A working replacement for FFmpegKit's FFmpegSession: one run of Debian's ffmpeg binary.
package com.arthenica.ffmpegkit;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpegSession implements Session {

    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    private final List<String> arguments;
    private volatile SessionState state = SessionState.CREATED;
    private volatile ReturnCode returnCode;
    private volatile String failStackTrace;

    FFmpegSession(List<String> arguments) {
        this.arguments = arguments;
    }

    @Override
    public ReturnCode getReturnCode() {
        return returnCode;
    }

    @Override
    public SessionState getState() {
        return state;
    }

    @Override
    public String getFailStackTrace() {
        return failStackTrace;
    }

    /**
     * Runs ffmpeg on the calling thread. Each line of its stderr goes to the log callback, and each
     * progress report ("time=HH:MM:SS.cc") to the statistics callback as milliseconds.
     */
    void run(LogCallback logCallback, StatisticsCallback statisticsCallback) {
        state = SessionState.RUNNING;
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.add("-nostdin");
        command.addAll(arguments);
        try {
            Process process = new ProcessBuilder(command)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            // ffmpeg ends its progress reports with \r, so both \r and \n end a line.
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8));
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = reader.read()) != -1) {
                if (c != '\r' && c != '\n') {
                    line.append((char) c);
                } else if (line.length() > 0) {
                    onLine(line.toString(), logCallback, statisticsCallback);
                    line.setLength(0);
                }
            }
            if (line.length() > 0) {
                onLine(line.toString(), logCallback, statisticsCallback);
            }
            returnCode = new ReturnCode(process.waitFor());
            state = SessionState.COMPLETED;
        } catch (Exception e) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            failStackTrace = trace.toString();
            state = SessionState.FAILED;
        }
    }

    private static void onLine(String line, LogCallback logCallback, StatisticsCallback statisticsCallback) {
        if (logCallback != null) {
            logCallback.apply(new Log(line));
        }
        Matcher m = TIME.matcher(line);
        if (statisticsCallback != null && m.find()) {
            double seconds = Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60
                    + Double.parseDouble(m.group(3));
            statisticsCallback.apply(new Statistics(seconds * 1000));
        }
    }
}
