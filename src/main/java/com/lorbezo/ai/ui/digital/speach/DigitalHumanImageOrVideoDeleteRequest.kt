package com.lorbezo.ai.ui.digital.speach

/**
 * 删除图片或视频请求
 */
data class DigitalHumanImageOrVideoDeleteRequest(
    val mediaId: String                 // 媒体 ID（图片或视频）
)
