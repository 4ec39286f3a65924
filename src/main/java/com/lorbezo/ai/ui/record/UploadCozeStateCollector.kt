/*
 * Forwards the upload Coze task state to RecordFinishActivity. A success passes the whole state to
 * handleUploadCozeSuccess. Errors go to the same dealCozeFail used for Coze job errors, with only
 * the message. Loading is ignored.
 */
package com.lorbezo.ai.ui.record

/**
 * Collector used in startFlowCollection for the upload Coze task state.
 */
internal class UploadCozeStateCollector(
    private val activity: RecordFinishActivity,
) : suspend (com.lorbezo.ai.network.UiState<com.lorbezo.ai.bean.ResultBean<com.lorbezo.ai.bean.JobTaskReturnBean>>) -> Unit {
    override suspend fun invoke(state: com.lorbezo.ai.network.UiState<com.lorbezo.ai.bean.ResultBean<com.lorbezo.ai.bean.JobTaskReturnBean>>) {
        when (state) {
            is com.lorbezo.ai.network.UiState.Loading -> {}
            is com.lorbezo.ai.network.UiState.Success -> activity.handleUploadCozeSuccess(state)
            is com.lorbezo.ai.network.UiState.Error -> activity.dealCozeFail(state.message)
        }
    }
}
