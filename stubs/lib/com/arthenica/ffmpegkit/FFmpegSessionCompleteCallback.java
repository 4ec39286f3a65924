/*
 * Stand-in for FFmpegKit (retired; no registry serves it).
 */
package com.arthenica.ffmpegkit;

public interface FFmpegSessionCompleteCallback {
    void apply(FFmpegSession session);
}
