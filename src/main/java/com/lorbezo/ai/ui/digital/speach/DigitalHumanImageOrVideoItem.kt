package com.lorbezo.ai.ui.digital.speach

/**
 * 图片或视频列表项
 */
data class DigitalHumanImageOrVideoItem(
    val mediaId: String?,               // 媒体 ID（图片或视频）
    val mediaUrl: String?,              // 图片或视频地址
    val fileType: Int?,                 // 文件类型
    val duration: Long? = null          // 文件时长
)
