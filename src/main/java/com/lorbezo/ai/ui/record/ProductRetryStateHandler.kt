/*
 * Shows a loading dialog while a regenerate request runs. On success it marks the retried script
 * as running with progress 0 and reloads list 1. On error it shows a busy toast.
 */
package com.lorbezo.ai.ui.record

import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.network.UiState
import com.lorbezo.ai.ui.dialog.AndroidLoadingDialog
import com.lorbezo.ai.ui.record.adapter.RunningHubTaskUiState

internal class ProductRetryStateHandler(private val fragment: MyProductFragment) {

  fun handle(state: UiState<ResultBean<RetryGenerateVideoResponse>>) {
    when (state) {
      is UiState.Loading -> {
        AndroidLoadingDialog.show(fragment.requireContext(), "重新生成中...")
      }

      is UiState.Success -> {
        AndroidLoadingDialog.dismiss()
        // With a null retryGenerateScriptId no state is added, but the list still reloads.
        fragment.retryGenerateScriptId?.let { scriptId ->
          fragment.runningHubStates[scriptId] = RunningHubTaskUiState(mode = 1, progress = 0)
          fragment.productAdapter.updateRunningHubStates(fragment.runningHubStates)
        }
        // Status 1 is reloaded whichever tab is current.
        fragment.getData(1)
      }

      is UiState.Error -> {
        AndroidLoadingDialog.dismiss()
        fragment.toast("服务繁忙，请稍后再试")
      }
    }
  }
}
