/*
 * Immutable holder for a login result's user id, tokens, expiry time and first-login flag.
 */
package com.lorbezo.ai.bean

data class LoginToken(
    val userId: Int,
    val accessToken: String,
    val refreshToken: String,
    val expiresTime: Long,
    val openid: String? = null,
    val isFirstLogin: Boolean?
)
