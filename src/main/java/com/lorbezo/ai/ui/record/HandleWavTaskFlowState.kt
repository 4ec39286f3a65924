/*
 * Reacts to each wav task state. Success goes to handleTaskSuccess. An error closes the loading
 * dialog, shows a failure toast, then runs failed-recording processing.
 */
package com.lorbezo.ai.ui.record

import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.bean.WavResponse
import com.lorbezo.ai.network.UiState
import com.lorbezo.ai.util.LoadingDialog
import com.lorbezo.ai.util.LogUtil

internal suspend fun RecordActivity.handleWavTaskFlowState(
    state: UiState<ResultBean<WavResponse>>
) {
    LogUtil.i("RecordActivity", "wavTaskFlow---->$state")
    when (state) {
        is UiState.Loading -> {

        }

        is UiState.Success -> {
            handleTaskSuccess(state)
        }

        is UiState.Error -> {
            LoadingDialog.dismiss()
            toast("处理失败")
            processFailedRecordingIfNeeded()
        }

        else -> {}
    }
}
