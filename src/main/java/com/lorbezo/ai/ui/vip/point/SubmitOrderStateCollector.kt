/*
 * Handles the states of a submit-order request. On success it saves the response on the activity's
 * view model and starts a WeChat payment with its display content. On error it shows the message
 * as a toast, and it does nothing while loading.
 */
package com.lorbezo.ai.ui.vip.point

import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.network.UiState
import com.lorbezo.ai.util.WeChatPay

import kotlinx.coroutines.flow.FlowCollector

/**
 * 提交订单状态收集器
 *
 * @param activity VipPointActivity 实例，用于更新 UI
 */
class SubmitOrderStateCollector(
    private val activity: VipPointActivity
) : FlowCollector<UiState<ResultBean<VipPointSubmitOrderResponse>>> {

    override suspend fun emit(value: UiState<ResultBean<VipPointSubmitOrderResponse>>) {
        when (value) {
            is UiState.Success -> {
                activity.viewModel.submitOrderResponse = value.data.data
                val displayContent = activity.viewModel.submitOrderResponse?.displayContent
                // If the response or its displayContent is null, WeChatPay.pay receives an empty
                // string instead of being skipped.
                WeChatPay.pay(activity, displayContent ?: "")
            }
            is UiState.Error -> {
                activity.toast(value.message)
            }

            UiState.Loading -> {}
        }
    }
}
