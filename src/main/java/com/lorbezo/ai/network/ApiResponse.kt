/*
 * Result wrapper for API calls: success data, HTTP error code and message, or network failure.
 */
package com.lorbezo.ai.network

sealed class ApiResponse<out T> {
    data class Success<T>(val data: T) : ApiResponse<T>()
    data class Error(val code: Int, val message: String?) : ApiResponse<Nothing>()
    object NetworkError : ApiResponse<Nothing>()
}
