/*
 * Reacts to a record-check result: status 0 goes on to handleCanShootSuccess, any other status
 * toasts its reason, errors toast their message, and other states are ignored.
 */
package com.lorbezo.ai.ui.record

import com.lorbezo.ai.bean.CheckRecordResult
import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.network.UiState

internal fun RecordFinishActivity.handleCheckRecordState(
    resp: UiState<ResultBean<CheckRecordResult>>
) {
    when (resp) {
        is UiState.Success -> {
            if (resp.data.data.status == 0) {
                handleCanShootSuccess()
            } else
                toast(resp.data.data.reason)
        }

        is UiState.Error -> {
            toast(resp.message)
        }

        else -> {}
    }
}
