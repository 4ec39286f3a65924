package com.lorbezo.ai.ui.player

/**
 * 一路可切换的视频源：name 为清晰度等名称（如“普通”），url 为播放地址。
 */
data class SwitchVideoModel(
    val name: String,
    val url: String
)
