package com.lorbezo.ai.util.aliyun

/**
 * STS Token 完整信息
 */
data class STSTokenInfo(
    val requestId: String,
    val bucketName: String,
    val credentials: STSCredentials
)
