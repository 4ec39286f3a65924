/*
 * Collects create-order results. On success it stores the response on the view model and at once
 * submits the order. On error it shows the message as a toast. Loading emissions are ignored.
 */
package com.lorbezo.ai.ui.vip.point

import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.network.UiState
import kotlinx.coroutines.flow.FlowCollector

// ========== 创建订单回调 ==========

internal class CreateOrderCollector(private val activity: VipPointActivity) :
    FlowCollector<UiState<ResultBean<VipPointCreateOrderResponse>>> {
    override suspend fun emit(state: UiState<ResultBean<VipPointCreateOrderResponse>>) {
        when (state) {
            is UiState.Success -> {
                // The response is stored before submitOrder is called, so it is already in place
                // when submission starts.
                activity.viewModel.createOrderResponse = state.data.data
                // 自动提交订单
                activity.viewModel.submitOrder()
            }

            is UiState.Error -> {
                activity.toast(state.message)
            }

            is UiState.Loading -> {}
        }
    }
}
