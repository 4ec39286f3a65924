package com.lorbezo.ai.util.aliyun

/**
 * STS 临时凭证
 */
data class STSCredentials(
    val accessKeyId: String,
    val accessKeySecret: String,
    val securityToken: String,
    val expiration: String
)
