/*
 * Starts an order for the product on the pager's current page, but only while the agreement box is
 * checked.
 */
package com.lorbezo.ai.ui.vip.member

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState

private class BuyNowAction(
    private val vipProducts: List<VipProductResponse>,
    private val pagerState: PagerState,
    private val activity: VipMemberActivity,
    private val isAgreementChecked: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (isAgreementChecked.value) {
             // A current page past the end of the list yields null here, so nothing happens.
             vipProducts.getOrNull(pagerState.currentPage)?.let {
                 // A product without a price or package id is skipped; this return leaves invoke
                 // entirely.
                 val price = it.price ?: return
                 val packageId = it.packageId ?: return
                 activity.viewModel.createOrder(price, packageId)
             }
        }
    }
}
