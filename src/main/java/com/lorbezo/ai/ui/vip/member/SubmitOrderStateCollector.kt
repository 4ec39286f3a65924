/*
 * Reacts to order-submission results: on success it stores the response in the view model and
 * passes its display content to WeChatPay.pay. Errors become a toast.
 */
package com.lorbezo.ai.ui.vip.member

import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.network.UiState
import com.lorbezo.ai.util.WeChatPay

import kotlinx.coroutines.flow.FlowCollector

private class SubmitOrderStateCollector(private val activity: VipMemberActivity) : FlowCollector<UiState<ResultBean<SubmitOrderResponse>>> {
    override suspend fun emit(uiState: UiState<ResultBean<SubmitOrderResponse>>) {
        when (uiState) {
            is UiState.Success -> {
                activity.viewModel.submitOrderResponse = uiState.data.data
                // A missing response or display content passes an empty string to the payment
                // call.
                WeChatPay.pay(activity, activity.viewModel.submitOrderResponse?.displayContent ?: "")
            }
            is UiState.Error -> activity.toast(uiState.message)
            is UiState.Loading -> Unit
        }
    }
}
