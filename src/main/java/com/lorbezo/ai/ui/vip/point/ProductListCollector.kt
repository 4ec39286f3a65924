/*
 * Collects product-list load results and reacts only to errors, showing their message as a toast.
 * Success and loading emissions are ignored here.
 */
package com.lorbezo.ai.ui.vip.point

import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.network.UiState
import kotlinx.coroutines.flow.FlowCollector

internal class ProductListCollector(private val activity: VipPointActivity) :
    FlowCollector<UiState<ResultBean<List<VipPointProductResponse>>>> {
    override suspend fun emit(state: UiState<ResultBean<List<VipPointProductResponse>>>) {
        when (state) {
            is UiState.Success -> {}

            is UiState.Error -> {
                // Each error emission produces its own toast, so repeated failures show repeated
                // messages.
                activity.toast(state.message)
            }

            is UiState.Loading -> {}
        }
    }
}
