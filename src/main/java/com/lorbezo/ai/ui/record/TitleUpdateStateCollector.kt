/*
 * Logs the outcome of a show-title update without touching the UI. Success logs the activity's
 * current logId, failure logs the error message, and Loading is ignored.
 */
package com.lorbezo.ai.ui.record

/**
 * Collector used in startFlowCollection for the show-title update state.
 */
internal class TitleUpdateStateCollector(
    private val activity: RecordFinishActivity,
) : suspend (com.lorbezo.ai.network.UiState<com.lorbezo.ai.bean.ResultBean<Unit>>) -> Unit {
    override suspend fun invoke(state: com.lorbezo.ai.network.UiState<com.lorbezo.ai.bean.ResultBean<Unit>>) {
        // The logged logId is read when success arrives, not when the update was sent.
        when (state) {
            is com.lorbezo.ai.network.UiState.Loading -> {}
            is com.lorbezo.ai.network.UiState.Success ->
                com.lorbezo.ai.util.LogUtil.d(
                    "RecordFinishActivity",
                    "updateShowTitle success, logId=${activity.logId}",
                )
            is com.lorbezo.ai.network.UiState.Error ->
                com.lorbezo.ai.util.LogUtil.e(
                    "RecordFinishActivity",
                    "updateShowTitle failed: ${state.message}",
                )
        }
    }
}
