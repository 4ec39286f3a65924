/*
 * Sealed loading, success or error state for the UI; Error also exposes its message as msg and
 * wraps it in a new Throwable.
 */
package com.lorbezo.ai.network

/**
 * UI 层状态：加载中、成功、错误
 */
sealed class UiState<out T> {
    object Loading : UiState<Nothing>()
    data class Success<T>(val data: T) : UiState<T>()
    data class Error(val message: String, val code: Int? = null) : UiState<Nothing>() {
        val msg: String get() = message
        val exception: Throwable get() = Throwable(message)
    }
}
