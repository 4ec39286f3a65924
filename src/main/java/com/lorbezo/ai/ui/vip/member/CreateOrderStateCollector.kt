/*
 * Reacts to order-creation results: on success it stores the created order in the view model and
 * then calls submitOrder. Errors appear as a toast.
 */
package com.lorbezo.ai.ui.vip.member

import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.network.UiState

import kotlinx.coroutines.flow.FlowCollector

private class CreateOrderStateCollector(private val activity: VipMemberActivity) : FlowCollector<UiState<ResultBean<CreateOrderResponse>>> {
    override suspend fun emit(uiState: UiState<ResultBean<CreateOrderResponse>>) {
        // Loading emissions change nothing here.
        when (uiState) {
            is UiState.Success -> {
                activity.viewModel.createOrderResponse = uiState.data.data
                activity.viewModel.submitOrder()
            }
            is UiState.Error -> activity.toast(uiState.message)
            is UiState.Loading -> Unit
        }
    }
}
