package com.lorbezo.ai.ui.pip

/**
 * 读取本地视频总时长（毫秒）。
 */
internal suspend fun probeVideoDuration(path: String): Long = probeDuration(path)
