package com.lorbezo.ai.ui.digital.speach

/**
 * 获取图片或视频列表请求
 */
data class DigitalHumanImageOrVideoListRequest(
    val fileType: Int                   // 文件类型
)
