/*
 * Stand-in for GSYVideoPlayer's progress listener: progress and secProgress are percentages of
 * the duration (played and buffered), currentPosition and duration are milliseconds.
 */
package com.shuyu.gsyvideoplayer.listener;

public interface GSYVideoProgressListener {
    void onProgress(long progress, long secProgress, long currentPosition, long duration);
}
