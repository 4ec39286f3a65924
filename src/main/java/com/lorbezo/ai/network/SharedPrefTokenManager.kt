/*
 * Persists the access and refresh tokens in MMKV under two fixed keys; a missing or empty stored
 * value is reported as null rather than an empty string.
 */
package com.lorbezo.ai.network

import com.lorbezo.ai.util.MMKVUtils

/**
 * MMKV 的 token 持久化实现。
 *
 * Key：
 * - user_login_token：accessToken
 * - user_refresh_token：refreshToken
 */
object SharedPrefTokenManager : TokenManager {

    private val prefs = MMKVUtils

    override fun getAccessToken(): String? = prefs.getString("user_login_token", "").ifEmpty { null }

    override fun getRefreshToken(): String? = prefs.getString("user_refresh_token", "").ifEmpty { null }

    /**
     * Writes both keys one after the other, so each save replaces the whole token pair.
     */
    override fun saveTokens(accessToken: String, refreshToken: String) {
        prefs.put("user_login_token", accessToken)
        prefs.put("user_refresh_token", refreshToken)
    }

    override fun clearTokens() {
        prefs.remove("user_login_token")
        prefs.remove("user_refresh_token")
    }
}
