/*
 * Stand-in for FFmpegKit (retired; no registry serves it): one finished ffmpeg run.
 */
package com.arthenica.ffmpegkit;

public class FFmpegSession {
    private final String command;
    private final ReturnCode returnCode;
    private final String output;

    FFmpegSession(String command, ReturnCode returnCode, String output) {
        this.command = command;
        this.returnCode = returnCode;
        this.output = output;
    }

    public String getCommand() { return command; }

    public ReturnCode getReturnCode() { return returnCode; }

    public String getOutput() { return output; }
}
