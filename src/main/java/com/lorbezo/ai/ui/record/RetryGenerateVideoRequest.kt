package com.lorbezo.ai.ui.record

/**
 * 视频生成重试请求
 */
data class RetryGenerateVideoRequest(
    val id :Int
)
