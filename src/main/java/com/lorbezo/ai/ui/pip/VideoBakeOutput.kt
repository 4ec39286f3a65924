package com.lorbezo.ai.ui.pip

/**
 * 视频编辑烘焙产物。
 *
 * @param path 烘焙后视频的本地路径。
 * @param durationMs 成品时长（毫秒）。
 */
data class VideoBakeOutput(
    val path: String,
    val durationMs: Long,
)
