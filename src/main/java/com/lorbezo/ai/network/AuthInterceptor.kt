/*
 * Adds tenant, app, device and bearer-token headers to each outgoing request, then detects expired
 * sessions by HTTP 401 or a JSON body code of 401. On detection it refreshes tokens through
 * AuthService and retries the request once with the new token. Refresh state lives in companion
 * fields shared by all instances, while each instance's lock and condition let one thread refresh
 * and the others wait and reuse its outcome. Confirmed expiry clears tokens, logs out, opens
 * LoginActivity and throws TokenExpiredException; other refresh failures throw IOException and
 * keep the stored tokens.
 */
package com.lorbezo.ai.network

import android.content.Intent
import com.google.gson.JsonParser
import com.lorbezo.ai.MyApp
import com.lorbezo.ai.bean.RefreshTokenRequest
import com.lorbezo.ai.jsbridge.JSAuthEventManager
import com.lorbezo.ai.login.AuthService
import com.lorbezo.ai.login.LoginActivity
import com.lorbezo.ai.util.AppVersionUtil
import com.lorbezo.ai.util.DeviceUtil
import com.lorbezo.ai.util.MMKVUtils
import java.io.IOException
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * OkHttp interceptor that refreshes the access token on 401 responses and retries the request
 * (single retry per original request). If refresh fails, [TokenExpiredException] or [IOException] is thrown.
 *
 * Refresh token requests are performed via [AuthService] and must not recurse through this interceptor.
 * Concurrent 401 handling serializes refresh using a lock, condition variable, and a shared in-flight flag.
 */
class AuthInterceptor(
    private val tokenManager: TokenManager,
    private val authApi: AuthService
) : Interceptor {

    /**
     * These flags live in the companion, so every instance reads and writes the same values;
     * lastRefreshSucceeded stays null until a refresh has finished.
     */
    companion object {
        @Volatile
        private var isRefreshing = false
        @Volatile
        private var lastRefreshSucceeded: Boolean? = null
    }

    /**
     * True only while handleUnauthorized sends its retry, so a nested intercept on the same thread
     * passes the request through instead of refreshing again.
     */
    private val isRetryRequest = ThreadLocal.withInitial { false }
    private val refreshLock = ReentrantLock()
    private val refreshCondition = refreshLock.newCondition()

    /** 等待刷新操作完成（若有），返回刷新是否成功（true/false）；若未等待返回 null */
    private fun waitForOngoingRefresh(): Boolean? {
        refreshLock.lock()
        try {
            if (!isRefreshing) return null
            while (isRefreshing) {
                // An interrupted wait restores the thread's interrupt flag and counts as a failed
                // refresh.
                try { refreshCondition.await() } catch (ie: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return false
                }
            }
            return lastRefreshSucceeded
        } finally {
            refreshLock.unlock()
        }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val waitResult = waitForOngoingRefresh()
        // Only a known failed refresh stops the request here; null (nothing was awaited) and true
        // both continue.
        if (waitResult == false) {
            val accessToken = tokenManager.getAccessToken()
            return if (accessToken.isNullOrEmpty()) {
                throw TokenExpiredException("登录已过期，请重新登录")
            } else {
                throw IOException("网络异常，请稍后重试")
            }
        }
        // The retry already carries the new Authorization header, so it must not be rebuilt or
        // checked again.
        if (isRetryRequest.get() == true) {
            return chain.proceed(chain.request())
        }

        val requestWithToken = withToken(chain.request())
        val response = chain.proceed(requestWithToken)

        // A 401 from the refresh endpoint is returned as is, so it can never start another
        // refresh.
        if (isTokenRefreshRequest(requestWithToken)) {
            return response
        }

        // A 200 response whose JSON body is {"code":401} also counts as unauthorized.
        val is401 = response.code == 401 || isTokenInvalid(response)
        if (!is401) {
            return response
        }

        // The first response is discarded before the retry, so it is closed to release its
        // connection.
        response.close()

        // With no access token stored there is nothing to refresh, so the session ends at once.
        val accessToken = tokenManager.getAccessToken()
        if (accessToken.isNullOrEmpty()) {
            tokenManager.clearTokens()
            MMKVUtils.logout()
            redirectToLoginIfNeeded()
            throw TokenExpiredException("登录已过期，请重新登录")
        }

        return handleUnauthorized(chain, requestWithToken)
    }
    
    private fun isTokenInvalid(response: Response): Boolean {
        return try {
            // peekBody copies up to 8192 bytes without consuming the body, so a response that is
            // not a 401 can still be returned and read; non-JSON bodies, arrays or a missing code
            // give false.
            val responseBody = response.peekBody(8192)
            val bodyString = responseBody.string()
            val json = JsonParser.parseString(bodyString).asJsonObject
            json.asJsonObject?.let { it["code"]?.asInt == 401 } ?: false
        } catch (e: Exception) {
            false
        }
    }
    
    private fun handleUnauthorized(
        chain: Interceptor.Chain,
        originalRequest: Request
    ): Response {
        // Either performs the refresh or waits for the thread already doing it.
        val refreshed = refreshTokenOnce()
        val newToken = if (refreshed) tokenManager.getAccessToken() else null

        if (newToken != null) {
            // Reset in finally so the flag is cleared even when proceed throws.
            isRetryRequest.set(true)
            try {
                val newRequest = originalRequest.newBuilder()
                    .header("Authorization", "Bearer $newToken")
                    .header("tenant-id", "1")
                    .build()

                // The retry's response is returned even if it is another 401; no second refresh is
                // tried.
                val retryResponse = chain.proceed(newRequest)
                return retryResponse
            } finally {
                isRetryRequest.set(false)
            }
        }

        // 刷新失败或无新的 token：区分网络/服务端错误与确认登录过期
        val token = tokenManager.getAccessToken()
        // refreshToken clears tokens on every confirmed failure, so an empty token here means the
        // session expired; a remaining token means the refresh failed some other way, such as a
        // network exception.
        return if (token.isNullOrEmpty()) {
            throw TokenExpiredException("登录已过期，请重新登录")
        } else {
            throw IOException("网络异常，请稍后重试")
        }
    }
    
    private fun isTokenRefreshRequest(request: Request): Boolean {
        val url = request.url.toString()
        // Plain substring match on the full URL, query included.
        return url.contains("member/auth/refresh-token")
    }
    
    /**
     * Every failure branch clears tokens, logs out and throws TokenExpiredException; exceptions
     * thrown by authApi itself propagate unchanged and leave the tokens in place.
     */
    private suspend fun refreshToken() {
        val refreshToken = tokenManager.getRefreshToken()
        if (refreshToken.isNullOrEmpty()) {
            tokenManager.clearTokens()
            MMKVUtils.logout() // 调用统一的登出逻辑
            throw TokenExpiredException("RefreshToken 不存在，请重新登录")
        }

        val request = RefreshTokenRequest(refreshToken)
        val response = authApi.refreshToken(request)
        
        if (!response.isSuccessful) {
            tokenManager.clearTokens()
            MMKVUtils.logout() // 调用统一的登出逻辑
            throw TokenExpiredException("Token续签失败: ${response.code()}")
        }
        
        val result = response.body()
        val tokenData = result?.data
        if (tokenData != null) {
            tokenManager.saveTokens(tokenData.accessToken, tokenData.refreshToken)
        } else {
            tokenManager.clearTokens()
            MMKVUtils.logout()
            throw TokenExpiredException("Token续签响应数据为空")
        }
    }
    
    private fun withToken(request: Request): Request {
        // addHeader appends values, while header() below replaces any Authorization the caller
        // set.
        val builder = request.newBuilder()
            .addHeader("tenant-id", "1")
            // Unified app/system headers
            .addHeader("X-App-Version", AppVersionUtil.getVersionName(MyApp.appContext))
            .addHeader("X-App-Platform", "android")
            .addHeader("X-Device-Brand", DeviceUtil.getDeviceBrand())
            .addHeader("X-Device-Model", DeviceUtil.getRawDeviceModel())
            .addHeader("X-System-Version", DeviceUtil.getSystemVersion())
            .addHeader("X-Rom-Version", DeviceUtil.getRomVersion())
        val token = tokenManager.getAccessToken()
        if (!token.isNullOrEmpty()) {
            builder.header("Authorization", "Bearer $token")
        }
        return builder.build()
    }

    /** 单次刷新：若有其他线程在刷新则等待并复用结果，返回刷新是否成功 */
    private fun refreshTokenOnce(): Boolean {
        refreshLock.lock()
        try {
            // Waiting threads reuse the finished refresh's result, and only true counts as
            // success.
            if (isRefreshing) {
                while (isRefreshing) {
                    try { refreshCondition.await() } catch (ie: InterruptedException) {
                        Thread.currentThread().interrupt(); return false
                    }
                }
                return lastRefreshSucceeded == true
            }
            // Set under the lock so only one thread runs the refresh; the lock is released before
            // the network call so other threads can await the condition.
            isRefreshing = true
        } finally {
            refreshLock.unlock()
        }
        var success = false
        try {
            // runBlocking runs the suspend refresh on the OkHttp calling thread until it finishes.
            runBlocking { refreshToken() }
            success = true
        } catch (e: TokenExpiredException) {
            // A TokenExpiredException means tokens were already cleared, so the login screen is
            // opened; any other exception only reports failure.
            redirectToLoginIfNeeded()
        } catch (e: Exception) {
            success = false
        }

        // Publishes the result and wakes both refreshTokenOnce and waitForOngoingRefresh waiters.
        refreshLock.lock()
        try {
            isRefreshing = false
            lastRefreshSucceeded = success
            refreshCondition.signalAll()
        } finally {
            refreshLock.unlock()
        }
        return success
    }

    private fun redirectToLoginIfNeeded() {
        // The login screen is started only when JSAuthEventManager.tryBeginLoginFlow returns true.
        if (!JSAuthEventManager.tryBeginLoginFlow()) return
        val context = MyApp.appContext
        val intent = Intent(context, LoginActivity::class.java)
        // NEW_TASK is required because the activity is started from the application context rather
        // than an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
