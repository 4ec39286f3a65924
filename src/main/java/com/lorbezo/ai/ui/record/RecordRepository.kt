/*
 * Wraps the record-related network service: each suspend method forwards its argument to one
 * RecordService call and passes that call, as a lambda, to executeWithState together with a
 * MutableStateFlow supplied by the caller. Results reach callers through the flow they pass in,
 * not as return values, so each caller owns and collects its own flow. One service instance is
 * shared by all methods. The class holds no other state and enforces no order among its calls.
 */
package com.lorbezo.ai.ui.record

import com.lorbezo.ai.bean.CheckRecordResult
import com.lorbezo.ai.bean.CozeJobReturnBean
import com.lorbezo.ai.bean.IDBean
import com.lorbezo.ai.bean.JobIdBean
import com.lorbezo.ai.bean.JobTaskReturnBean
import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.bean.ScriptBeanList
import com.lorbezo.ai.bean.WavBean
import com.lorbezo.ai.bean.WavResponse
import com.lorbezo.ai.bean.WavUrlSubmitBean
import com.lorbezo.ai.network.BaseRepository
import com.lorbezo.ai.network.NetworkClient
import com.lorbezo.ai.network.UiState
import kotlinx.coroutines.flow.MutableStateFlow

class RecordRepository : BaseRepository() {
    /**
     * Built through NetworkClient on first access and reused afterwards; Kotlin's default lazy is
     * synchronized, so concurrent first calls still get one instance. The field name refers to the
     * service, not to this repository.
     */
    private val recordRepository: RecordService by lazy { NetworkClient.createService(RecordService::class.java) }

    suspend fun uploadWavFile(wavBean: WavUrlSubmitBean, state: MutableStateFlow<UiState<ResultBean<WavResponse>>>) {
        executeWithState(
            { recordRepository.uploadVoiceFile(wavBean) },
            state,
        )
    }

    suspend fun checkWavTask(bean: WavBean, state: MutableStateFlow<UiState<ResultBean<WavResponse>>>) {
        executeWithState(
            { recordRepository.checkWavTask(bean) },
            state,
        )
    }

    /**
     * Sends the job id to submitCozeTask; checkCozeTask takes the same JobIdBean type but reports
     * into a CozeJobReturnBean flow.
     */
    suspend fun uploadCozeTask(bean: JobIdBean, state: MutableStateFlow<UiState<ResultBean<JobTaskReturnBean>>>) {
        executeWithState(
            { recordRepository.submitCozeTask(bean) },
            state,
        )
    }

    suspend fun checkCozeTask(bean: JobIdBean, state: MutableStateFlow<UiState<ResultBean<CozeJobReturnBean>>>) {
        executeWithState(
            { recordRepository.checkCozeTask(bean) },
            state,
        )
    }

    suspend fun getRecordPlan(state: MutableStateFlow<UiState<ResultBean<ScriptBeanList>>>) {
        executeWithState(
            { recordRepository.getRecorPlanList() },
            state,
        )
    }

    /**
     * Maps to deleteRecordProduct on the service, and the Unit payload means the flow carries no
     * data beyond the result wrapper.
     */
    suspend fun removeRecordUpload(
        id: IDBean,
        state: MutableStateFlow<UiState<ResultBean<Unit>>>
    ) {
        executeWithState(
            { recordRepository.deleteRecordProduct(id) },
            state,
        )
    }

    /**
     * Calling without logId sends 0 and replaces any logId already set on the bean passed in. The
     * caller's own bean is left unchanged.
     */
    suspend fun uploadRecordProduct(
        id: IDBean,
        logId: Int = 0,
        state: MutableStateFlow<UiState<ResultBean<IDBean>>>
    ) {
        // The log id is attached to a copy of the bean before uploading
        executeWithState(
            { recordRepository.uploadRecordProduct(id.copy(logId = logId)) },
            state,
        )
    }

    /**
     * This calls hasRecordProduct and expects a ScriptBeanList, the same result type that
     * getRecordPlan reports.
     */
    suspend fun getHasRecordList(
        id: IDBean,
        state: MutableStateFlow<UiState<ResultBean<ScriptBeanList>>>
    ) {
        executeWithState(
            { recordRepository.hasRecordProduct(id) },
            state,
        )
    }

    suspend fun addRecordPlan(
        id: IDBean,
        state: MutableStateFlow<UiState<ResultBean<Unit>>>
    ) {
        executeWithState(
            { recordRepository.addRecordPlan(id) },
            state,
        )
    }

    suspend fun checkCanShoot(
        id: IDBean,
        state: MutableStateFlow<UiState<ResultBean<CheckRecordResult>>>
    ) {
        executeWithState(
            { recordRepository.checkCanShoot(id) },
            state,
        )
    }

    /**
     * The request and response types are resolved from this package rather than from the bean
     * package the other methods use.
     */
    suspend fun retryGenerateVideo(
        request: RetryGenerateVideoRequest,
        state: MutableStateFlow<UiState<ResultBean<RetryGenerateVideoResponse>>>
    ) {
        executeWithState(
            { recordRepository.retryGenerateVideo(request) },
            state,
        )
    }

    suspend fun updateShowTitle(
        request: UpdateShowTitleRequest,
        state: MutableStateFlow<UiState<ResultBean<Unit>>>
    ) {
        executeWithState(
            { recordRepository.updateShowTitle(request) },
            state,
        )
    }
}
