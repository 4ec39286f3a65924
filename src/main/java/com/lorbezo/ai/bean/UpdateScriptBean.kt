package com.lorbezo.ai.bean

/**
 * 脚本字幕回写（导入视频识别完成后）
 * @param source 脚本来源，如 "video"
 * @param subtitle 字幕列表（SubtitleInfo 数组）的 JSON
 * @param notice 更新场景，如 "video_upload"
 */
data class UpdateScriptBean(
    val id: Int,
    val source: String,
    val subtitle: String,
    val notice: String
)
