package com.lorbezo.ai.jsbridge.player

/**
 * 播放器配置
 */
data class PlayerConfig(
    val src: String?,
    val title: String?,
    val mode: String = "fullscreen",
    val autoplay: Boolean = false,
    val loop: Boolean = false,
    val muted: Boolean = false,
    val volume: Float = 1.0f,
    val playbackRate: Float = 1.0f
)
