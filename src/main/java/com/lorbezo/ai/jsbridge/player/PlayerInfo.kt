package com.lorbezo.ai.jsbridge.player

/**
 * 播放器状态信息
 */
data class PlayerInfo(
    val playerId: String,
    val src: String?,
    val duration: Long = 0,
    val currentTime: Long = 0,
    val paused: Boolean = true,
    val ended: Boolean = false,
    val muted: Boolean = false,
    val volume: Float = 1.0f,
    val playbackRate: Float = 1.0f,
    val mode: String = "fullscreen",
    val isPlaying: Boolean = false
)
