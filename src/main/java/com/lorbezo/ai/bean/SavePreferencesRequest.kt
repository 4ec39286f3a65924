package com.lorbezo.ai.bean

/**
 * 保存用户偏好的请求体
 */
data class SavePreferencesRequest(
    val gender: String?,
    val age: String?,
    val categories: String?
)
