/*
 * Loads the user's pending and published record lists from a repository and removes records,
 * re-queues them or regenerates their videos through it, and reads scripts saved in a local
 * database. Each repository call is handed one of the private MutableStateFlows, and the UI
 * watches the matching read-only StateFlow. Every flow starts in Loading. Logged-out users get
 * empty lists without any repository call. initDao must run before getUserScripts, because that is
 * the only place the DAO is assigned.
 */
package com.lorbezo.ai.ui.record

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorbezo.ai.bean.IDBean
import com.lorbezo.ai.bean.LocalScriptBean
import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.bean.ScriptBeanList
import com.lorbezo.ai.dao.LocalScriptDao
import com.lorbezo.ai.dao.LocalScriptDatabase
import com.lorbezo.ai.network.UiState
import com.lorbezo.ai.util.AccountUtil
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MyProductViewModel(application: Application) : AndroidViewModel(application) {

    private val recordRepository = RecordRepository()

    // 待发布
    private val _djjRecordFlow = MutableStateFlow<UiState<ResultBean<ScriptBeanList>>>(UiState.Loading)
    /**
     * Each public flow is a read-only view of its private MutableStateFlow, so only this class and
     * the repository calls it passes the private flow to can change the value.
     */
    val djjRecordFlow: StateFlow<UiState<ResultBean<ScriptBeanList>>> = _djjRecordFlow.asStateFlow()

    // 已发布
    private val _doneRecordFlow = MutableStateFlow<UiState<ResultBean<ScriptBeanList>>>(UiState.Loading)
    val doneRecordFlow: StateFlow<UiState<ResultBean<ScriptBeanList>>> = _doneRecordFlow.asStateFlow()

    val hasRecordFlow = MutableStateFlow<UiState<ResultBean<ScriptBeanList>>>(UiState.Loading)

    // 删除记录
    private val _removeRecordFlow = MutableStateFlow<UiState<ResultBean<Unit>>>(UiState.Loading)
    val removeRecordFlow: StateFlow<UiState<ResultBean<Unit>>> = _removeRecordFlow.asStateFlow()

    // 重新生成
    private val _retryGenerateFlow = MutableStateFlow<UiState<ResultBean<RetryGenerateVideoResponse>>>(UiState.Loading)
    val retryGenerateFlow: StateFlow<UiState<ResultBean<RetryGenerateVideoResponse>>> = _retryGenerateFlow.asStateFlow()


    /**
     * Only initDao assigns this, so reading it before initDao has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var scriptDao: LocalScriptDao

    /**
     * 合并获取 已发布+带发布 数据
     * @param status 0：合并 1:带发布 2:已发布
     */
    suspend fun getBothRecordData(status: Int? = 0) {
        // 如果用户未登录，直接返回空数据
        if (!AccountUtil.isLogin()) {
            // An empty list is published as Success, so the screen shows an empty state instead of
            // staying in Loading.
            val emptyResult = ResultBean("", 0, ScriptBeanList(arrayListOf()))
            when (status) {
                1 -> _djjRecordFlow.value = UiState.Success(emptyResult)
                2 -> _doneRecordFlow.value = UiState.Success(emptyResult)
                // Null is handled like 0 here. The logged-in branch below has no null case, so a
                // null status there updates neither flow.
                0, null -> {
                    _djjRecordFlow.value = UiState.Success(emptyResult)
                    _doneRecordFlow.value = UiState.Success(emptyResult)
                }
            }
            return
        }
        
        // The second IDBean argument carries the status: 1 for pending and 2 for published, the
        // same values as the status parameter.
        val recordDjjBean = IDBean(0, 1)
        val recordDoneBean = IDBean(0, 2)
        when (status) {
            1 -> {
                recordRepository.getHasRecordList(recordDjjBean, _djjRecordFlow)
            }

            2 -> {
                recordRepository.getHasRecordList(recordDoneBean, _doneRecordFlow)
            }

            // The two requests run in sequence, pending first and then published, each filling its
            // own flow.
            0 -> {
                recordRepository.getHasRecordList(recordDjjBean, _djjRecordFlow)
                recordRepository.getHasRecordList(recordDoneBean, _doneRecordFlow)
            }
        }
    }

    fun initDao() {
        val database = LocalScriptDatabase.getDatabase(getApplication())
        scriptDao = database.scriptDao()
    }

    /**
     * 移除记录
     * @param logId 日志id
     * @param shootStatus 1：待发布手动  2:已发布(删除记录)
     */
    suspend fun removeHasRecord(logId: Int, shootStatus: Int) {
        // The log id goes into the third IDBean argument, and the status chosen by the caller goes
        // into the second.
        val idBean = IDBean(0, shootStatus, logId)
        recordRepository.removeRecordUpload(idBean, _removeRecordFlow)
    }

    /**
     * 根据记录ID添加录制
     */
    suspend fun addRecordPlan(id: Int) {
        val idBean = IDBean(id)
        // The result is posted to the same flow used by removal, so observers of removeRecordFlow
        // receive the outcome of both actions.
        recordRepository.addRecordPlan(idBean, _removeRecordFlow)
    }

    /**
     * 根据ID重新生成视频
     */
    fun retryGenerateVideo(id: Int) {
        // Unlike the suspend methods above, this starts its own coroutine in viewModelScope, so
        // the request is cancelled if the ViewModel is cleared.
        viewModelScope.launch {
            val request = RetryGenerateVideoRequest(id)
            recordRepository.retryGenerateVideo(request, _retryGenerateFlow)
        }
    }

    /**
     * 从本地数据库获取脚本列表
     */
    fun getUserScripts(userId: String, callback: (List<LocalScriptBean>) -> Unit) {
        viewModelScope.launch {
            // This relies on initDao having been called. The callback runs inside viewModelScope,
            // which uses the main dispatcher.
            val scripts = scriptDao.getAllByUserId(userId)
            callback(scripts)
        }
    }
}
