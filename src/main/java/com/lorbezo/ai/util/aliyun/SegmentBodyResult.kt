package com.lorbezo.ai.util.aliyun

/**
 * 人像分割Body处理结果
 */
data class SegmentBodyResult(
    val imageUrl: String,
    val rawResponseJson: String
)
