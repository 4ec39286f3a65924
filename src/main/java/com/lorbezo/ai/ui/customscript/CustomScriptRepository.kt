/*
 * Sends custom-script list, batch-delete, create and update requests through CustomScriptService,
 * passing each call as a lambda to BaseRepository's executeWithState together with the caller's
 * UiState flow. Every method returns that helper's nullable ResultBean, so a caller can read the
 * outcome from the return value or from the flow it supplied.
 */
package com.lorbezo.ai.ui.customscript

import com.lorbezo.ai.bean.IDBean
import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.bean.ScriptBeanList
import com.lorbezo.ai.network.BaseRepository
import com.lorbezo.ai.network.NetworkClient
import com.lorbezo.ai.network.UiState
import kotlinx.coroutines.flow.MutableStateFlow

class CustomScriptRepository : BaseRepository() {
    /**
     * Built on first access, so NetworkClient is not asked for the service until a request runs.
     */
    private val service by lazy { NetworkClient.createService(CustomScriptService::class.java) }

    // 获取台词列表
    suspend fun loadUserScripts(
        state: MutableStateFlow<UiState<ResultBean<ScriptBeanList>>>
    ): ResultBean<ScriptBeanList>? {
        return executeWithState({ service.getUserScripts() }, state)
    }

    // 删除台词
    suspend fun deleteUserScripts(
        ids: List<Int>,
        state: MutableStateFlow<UiState<ResultBean<Unit?>>>
    ): ResultBean<Unit?>? {
        return executeWithState({ service.deleteUserScriptsBatch(ids) }, state)
    }

    // 新增台词
    suspend fun createUserScript(
        request: CreateUserScriptRequest,
        state: MutableStateFlow<UiState<ResultBean<IDBean>>>
    ): ResultBean<IDBean>? {
        return executeWithState({ service.createUserScript(request) }, state)
    }

    // 编辑台词
    suspend fun updateUserScript(
        request: CreateUserScriptRequest,
        state: MutableStateFlow<UiState<ResultBean<Unit?>>>
    ): ResultBean<Unit?>? {
        return executeWithState({ service.updateUserScript(request) }, state)
    }
}
