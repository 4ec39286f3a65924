/*
 * Handles the result of a script delete request. On success it also removes the local copy, shows
 * a toast, returns RESULT_OK to the caller and closes the activity. Loading and Error leave the
 * screen unchanged.
 */
package com.lorbezo.ai.ui.record

import android.app.Activity

/**
 * Collector used in startFlowCollection for the script delete state.
 */
internal class DeleteScriptStateCollector(
    private val activity: RecordFinishActivity,
) : suspend (com.lorbezo.ai.network.UiState<com.lorbezo.ai.bean.ResultBean<Unit>>) -> Unit {
    override suspend fun invoke(state: com.lorbezo.ai.network.UiState<com.lorbezo.ai.bean.ResultBean<Unit>>) {
        when (state) {
            is com.lorbezo.ai.network.UiState.Loading -> {}
            is com.lorbezo.ai.network.UiState.Success -> {
                // The local delete runs only after the request succeeds; it is keyed by the stored
                // user id, sent as a string, and this screen's scriptBeanID.
                val userId = com.lorbezo.ai.util.MMKVUtils.getInt("user_id")
                activity.recordViewModel.deleteLocalScript(userId.toString(), activity.scriptBeanID)
                activity.toast("删除成功")
                // The result is set before finish so the launching screen receives RESULT_OK.
                activity.setResult(Activity.RESULT_OK)
                activity.finish()
            }
            is com.lorbezo.ai.network.UiState.Error -> {}
        }
    }
}
