/*
 * Handles a record-removal result: success reloads the current tab's data, and an error is logged
 * and shown as a busy toast.
 */
package com.lorbezo.ai.ui.record

import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.network.UiState
import com.lorbezo.ai.util.LogUtil

internal class ProductMenuStateHandler(private val fragment: MyProductFragment) {

  fun handle(state: UiState<ResultBean<Unit>>) {
    // Dismissing before the when closes the menu on every state, Loading included.
    fragment.myProductMenuDialog.dismiss()
    when (state) {
      is UiState.Loading -> {
        // no-op
      }

      is UiState.Success -> {
        fragment.getData(fragment.selectStatus)
      }

      is UiState.Error -> {
        LogUtil.w("removeRecordFlow--->${state.message}")
        fragment.toast("服务繁忙，请稍后再试")
      }
    }
  }
}
