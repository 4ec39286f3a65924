/*
 * Wraps one non-null refresh token string.
 */
package com.lorbezo.ai.bean

data class RefreshTokenRequest(
    val refreshToken: String
)
