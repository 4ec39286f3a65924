/*
 * Runs a suspend request and wraps its outcome in an ApiResponse.
 */
package com.lorbezo.ai.network

/**
 * 请求处理器接口
 */
interface RequestHandler {
    suspend fun <T> handleRequest(request: suspend () -> T): ApiResponse<T>
}
