/*
 * Stand-in for GSYVideoPlayer's GSYVideoManager (the library is not served by any registry here).
 * As in the library, one shared manager holds the media player that the video views play on; here
 * that player is ExoPlayer. Only the members the app's player views use are here.
 */
package com.shuyu.gsyvideoplayer;

import android.content.Context;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;

public class GSYVideoManager {
    private static GSYVideoManager instance;

    private ExoPlayer player;
    private boolean needMute;

    public static synchronized GSYVideoManager instance() {
        if (instance == null) {
            instance = new GSYVideoManager();
        }
        return instance;
    }

    /** Releases the shared player; every video view playing on it stops. */
    public static void releaseAllVideos() {
        GSYVideoManager manager;
        synchronized (GSYVideoManager.class) {
            manager = instance;
        }
        if (manager != null) {
            manager.releaseMediaPlayer();
        }
    }

    public boolean isNeedMute() {
        return needMute;
    }

    public void setNeedMute(boolean needMute) {
        this.needMute = needMute;
        if (player != null) {
            player.setVolume(needMute ? 0f : 1f);
        }
    }

    /**
     * Replaces the shared player with a new one prepared for url (the previous one is released)
     * and returns it; playback starts when the caller sets playWhenReady.
     */
    public ExoPlayer prepare(Context context, String url, boolean looping, float speed) {
        releaseMediaPlayer();
        ExoPlayer exoPlayer = new ExoPlayer.Builder(context.getApplicationContext()).build();
        exoPlayer.setRepeatMode(looping ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);
        exoPlayer.setPlaybackSpeed(speed);
        exoPlayer.setVolume(needMute ? 0f : 1f);
        exoPlayer.setMediaItem(MediaItem.fromUri(url));
        exoPlayer.prepare();
        player = exoPlayer;
        return exoPlayer;
    }

    /** The shared player, or null when nothing has been prepared since the last release. */
    public ExoPlayer getPlayer() {
        return player;
    }

    public void releaseMediaPlayer() {
        ExoPlayer current = player;
        player = null;
        if (current != null) {
            current.release();
        }
    }
}
