package com.lorbezo.ai.ui.vip.member

import com.google.gson.Gson
import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.network.UiState

/**
 * 按接口状态分发回调：在 apply 中登记 onLoading / byContent / onError，execute 时只调用当前状态对应的一个。
 * byContent 收到接口返回的 data，onError 收到错误信息。未登记的状态什么也不做。
 */
class StateResult<T>(private val state: UiState<ResultBean<T>>) {
    private var loading: (() -> Unit)? = null
    private var content: ((T) -> Unit)? = null
    private var error: ((String) -> Unit)? = null

    fun onLoading(block: () -> Unit) {
        loading = block
    }

    fun byContent(block: (T) -> Unit) {
        content = block
    }

    fun onError(block: (String) -> Unit) {
        error = block
    }

    fun execute() {
        when (state) {
            is UiState.Loading -> loading?.invoke()
            is UiState.Success -> content?.invoke(state.data.data)
            is UiState.Error -> error?.invoke(state.message)
        }
    }
}

/**
 * 转成 JSON 文本，用于日志。
 */
internal fun Any?.toJson(): String = Gson().toJson(this)
