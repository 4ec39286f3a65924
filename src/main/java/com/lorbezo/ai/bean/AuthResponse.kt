package com.lorbezo.ai.bean

// 认证相关
data class AuthResponse(
    val accessToken: String,
    val refreshToken: String,
    val expiresIn: Long
)
