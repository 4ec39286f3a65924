/*
 * Contract for reading, saving and clearing an access and refresh token pair.
 */
package com.lorbezo.ai.network

/**
 * Token 存取接口。
 */
interface TokenManager {
    fun getAccessToken(): String?
    fun getRefreshToken(): String?
    fun saveTokens(accessToken: String, refreshToken: String)
    fun clearTokens()
}
