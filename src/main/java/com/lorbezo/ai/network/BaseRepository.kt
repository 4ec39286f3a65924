/*
 * Runs suspend API calls through a pluggable RequestHandler and can mirror each call's outcome
 * into a MutableStateFlow of UiState. executeWithState first sets Loading, then runs the call
 * through safeApiCall. It then maps the handler's ApiResponse, together with the ResultBean code,
 * onto a Success or Error state.
 */
package com.lorbezo.ai.network

import com.lorbezo.ai.bean.ResultBean
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 所有Repository的基类，提供安全的API调用和状态管理
 */
abstract class BaseRepository(
    private val requestHandler: RequestHandler = CoroutineRequestHandler()
) {

    companion object {
        private const val TAG = "BaseRepository"
    }

    /**
     * 安全的API调用，自动处理与常见API错误
     *
     * @param apiCall 需要执行的API调用
     * @return API响应的封装结果
     */
    suspend fun <T> safeApiCall(apiCall: suspend () -> T): ApiResponse<T> {
        // Exception-to-ApiResponse mapping is left to the injected handler, so tests can pass a
        // different RequestHandler.
        return requestHandler.handleRequest { apiCall() }
    }

    /**
     * 包含标准化状态管理的API调用
     *
     * @param apiCall 需要执行的API调用
     * @param state 状态流，用于更新调用状态
     * @return API响应结果，成功时返回数据，失败时返回null
     */
    suspend fun <T> executeWithState(apiCall: suspend () -> T,
                                     state: MutableStateFlow<UiState<T>>? = null
    ): T?/**
     * 带有状态管理的API调用，会根据请求结果自动更新状态流
     */ {
        // 更新加载状态
        state?.value = UiState.Loading

        // 执行API调用
        val response = safeApiCall(apiCall)
        when (response) {
            is ApiResponse.Success -> {
                // A successful payload must be a ResultBean; any other type makes this cast throw.
                val result = response.data as ResultBean<*>
                // Business code 0 counts as success, 500 gets a fixed message, and any other code
                // keeps the server's msg and code.
                when (result.code) {
                    0 -> state?.value = UiState.Success(response.data)
                    500 -> state?.value = UiState.Error("系统异常")
                    else -> state?.value = UiState.Error(result.msg, result.code)
                }
                // The bean is returned even when its code is not 0; for example, code 401 sets
                // Error(msg, 401) but still hands back non-null data.
                return response.data
            }

            is ApiResponse.Error -> state?.value =
                UiState.Error(response.message ?: "Unknown error", response.code)

            is ApiResponse.NetworkError -> state?.value = UiState.Error("Network unavailable")
        }

        // 返回成功时的数据，错误或非成功状态时返回null
        return (response as? ApiResponse.Success)?.data
    }
}
