/*
 * Holds a MediaPlayer and Context handed in by attach and drives playback on them. Until attach
 * runs, every player operation is skipped. Player calls sit in try blocks that print and swallow
 * exceptions, so callers get no error signal.
 */
package com.lorbezo.ai.ui.record.component

import android.content.Context
import android.media.MediaPlayer

/**
 * 音乐管理控制器类
 */
class MusicManagerController {

    private var mediaPlayer: MediaPlayer? = null
    private var context: Context? = null
    /**
     * Starts at 0.5 until attach or setVolume replaces it, and playMusic passes this value on.
     */
    private var currentVolume: Float = 0.5f
    private var onMusicEnabledChanged: ((Boolean) -> Unit)? = null
    private var onVolumeChanged: ((Float) -> Unit)? = null

    /**
     * 设置播放器引用并开始管理
     */
    fun attach(
        player: MediaPlayer,
        ctx: Context,
        volume: Float,
        onEnabledChange: (Boolean) -> Unit,
        onVolumeChange: (Float) -> Unit
    ) {
        mediaPlayer = player
        context = ctx
        currentVolume = volume
        onMusicEnabledChanged = onEnabledChange
        onVolumeChanged = onVolumeChange
    }

    /**
     * 播放音乐
     */
    fun play() {
        try {
            mediaPlayer?.let { player ->
                if (!player.isPlaying) {
                    player.start()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 暂停音乐
     */
    fun pause() {
        try {
            mediaPlayer?.let { player ->
                if (player.isPlaying) {
                    player.pause()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 停止音乐
     */
    fun stop() {
        try {
            mediaPlayer?.let { player ->
                player.stop()
                // prepare() after stop() returns the player to the prepared state, so a later
                // play() can call start() again without setting a new data source.
                player.prepare()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 设置音量
     */
    fun setVolume(volume: Float) {
        try {
            // Clamped so that 1.3 becomes 1.0 and -0.2 becomes 0.0. The stored value and the
            // onVolumeChanged callback both get the clamped number.
            val clampedVolume = volume.coerceIn(0f, 1f)
            mediaPlayer?.setVolume(clampedVolume, clampedVolume)
            currentVolume = clampedVolume
            onVolumeChanged?.invoke(clampedVolume)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 获取当前音量
     */
    fun getVolume(): Float = currentVolume

    /**
     * 是否正在播放
     */
    fun isPlaying(): Boolean {
        return try {
            // A missing player reads as not playing, and an exception from an illegal player state
            // also yields false.
            mediaPlayer?.isPlaying ?: false
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 播放指定音乐
     */
    fun playMusic(fileName: String) {
        // Skipped silently unless attach has supplied both context and player. It passes the
        // stored volume and true as the last argument.
        context?.let { ctx ->
            mediaPlayer?.let { player ->
                playMusic(ctx, player, fileName, currentVolume, true)
            }
        }
    }
}
