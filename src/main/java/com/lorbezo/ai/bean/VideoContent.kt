package com.lorbezo.ai.bean

/**
 * 视频内容
 */
data class VideoContent(
    var effects: List<SubtitleInfo>,
    val subtitles: List<SubtitleInfo>
)
