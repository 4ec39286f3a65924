/*
 * OkHttp interceptor that repeats a request after an IOException or a 5xx response. It waits a
 * linearly growing delay between attempts, and the wait blocks the calling thread.
 */
package com.lorbezo.ai.network

import java.io.IOException
import java.io.InterruptedIOException
import okhttp3.Interceptor
import okhttp3.Response

class RetryInterceptor(
    private val maxRetries: Int = 3,
    private val retryDelayMillis: Long = 1000
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        var response: Response? = null
        var exception: IOException? = null

        // The inclusive range gives maxRetries + 1 attempts; with the defaults that is 4 attempts
        // with waits of 1000, 2000 and 3000 ms.
        for (i in 0..maxRetries) {
            try {
                response = chain.proceed(request)

                // 成功响应不需要重试
                if (response.isSuccessful) {
                    return response
                }

                // 判断是否需要重试（例如服务器错误）
                if (!shouldRetry(response.code)) {
                    // Non-success codes that are not retryable, such as 404, are passed straight
                    // back.
                    return response
                }

                // 关闭当前响应
                response.close()

            } catch (e: IOException) {
                // The latest IOException is kept and thrown if no attempt succeeds. If none
                // occurred and every attempt got a 5xx, a generic IOException is thrown instead.
                exception = e
            }

            // 非最后一次尝试时，等待后再重试
            if (i < maxRetries) {
                // 线性递增延迟
                try {
                    Thread.sleep(retryDelayMillis * (i + 1))
                } catch (e: InterruptedException) {
                    // Restores the interrupt flag and reports the interruption as an I/O failure
                    // OkHttp understands.
                    Thread.currentThread().interrupt()
                    throw InterruptedIOException()
                }
            }
        }

        // 如果所有重试都失败了，抛出记录到的异常
        throw exception ?: IOException("Request failed after $maxRetries retries")
    }

    private fun shouldRetry(statusCode: Int): Boolean {
        // Any status from 500 to 599 is retried; all other codes are not.
        return when (statusCode) {
            in 500..599 -> true  // 服务器错误需要重试
            503 -> true          // 服务不可用需要重试
            504 -> true          // 网关超时需要重试
            else -> false
        }
    }
}
