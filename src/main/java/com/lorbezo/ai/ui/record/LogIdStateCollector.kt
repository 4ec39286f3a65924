/*
 * Stores the log id from a successful response on the activity, where other collectors read it
 * later, such as the title update success log. Loading and Error leave logId unchanged.
 */
package com.lorbezo.ai.ui.record

/**
 * Collector used in startFlowCollection for the log id state.
 */
internal class LogIdStateCollector(
    private val activity: RecordFinishActivity,
) : suspend (com.lorbezo.ai.network.UiState<com.lorbezo.ai.bean.ResultBean<com.lorbezo.ai.bean.IDBean>>) -> Unit {
    override suspend fun invoke(state: com.lorbezo.ai.network.UiState<com.lorbezo.ai.bean.ResultBean<com.lorbezo.ai.bean.IDBean>>) {
        when (state) {
            is com.lorbezo.ai.network.UiState.Loading -> {}
            is com.lorbezo.ai.network.UiState.Success -> {
                // A missing logId is stored as -1.
                activity.logId = state.data.data.logId ?: -1
            }
            is com.lorbezo.ai.network.UiState.Error -> {}
        }
    }
}
