/*
 * Observes product-list loading and shows only errors, as a toast. Success and loading emissions
 * change nothing here.
 */
package com.lorbezo.ai.ui.vip.member

import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.network.UiState

import kotlinx.coroutines.flow.FlowCollector

private class ProductsStateCollector(private val activity: VipMemberActivity) : FlowCollector<UiState<ResultBean<List<VipProductResponse>>>> {
    override suspend fun emit(uiState: UiState<ResultBean<List<VipProductResponse>>>) {
        when (uiState) {
            is UiState.Success -> Unit
            is UiState.Error -> activity.toast(uiState.message)
            is UiState.Loading -> Unit
        }
    }
}
