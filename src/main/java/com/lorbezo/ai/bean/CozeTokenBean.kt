package com.lorbezo.ai.bean

/**
 * Coze token 解析后的结果数据类
 * @param token 访问令牌
 * @param expiresIn 过期时间
 */
data class CozeTokenBean(
    val token: String,
    val expiresIn: Long? = 0
)
