/*
 * Routes each Coze job state to RecordFinishActivity: a success passes the whole state to
 * handleCozeTaskSuccess, an error passes only its message to dealCozeFail, and Loading is ignored,
 * so nothing on screen changes while the job is pending.
 */
package com.lorbezo.ai.ui.record

/**
 * Collector used in startFlowCollection for the Coze task state.
 */
internal class CozeTaskStateCollector(
    private val activity: RecordFinishActivity,
) : suspend (com.lorbezo.ai.network.UiState<
    com.lorbezo.ai.bean.ResultBean<com.lorbezo.ai.bean.CozeJobReturnBean>
    >) -> Unit {
    override suspend fun invoke(state: com.lorbezo.ai.network.UiState<
        com.lorbezo.ai.bean.ResultBean<com.lorbezo.ai.bean.CozeJobReturnBean>
        >) {
        when (state) {
            is com.lorbezo.ai.network.UiState.Loading -> {}
            is com.lorbezo.ai.network.UiState.Success -> activity.handleCozeTaskSuccess(state)
            is com.lorbezo.ai.network.UiState.Error -> activity.dealCozeFail(state.message)
        }
    }
}
