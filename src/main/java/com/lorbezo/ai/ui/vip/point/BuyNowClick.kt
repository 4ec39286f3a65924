/*
 * Buy-now click handler. It creates an order for the selected point package only when the
 * agreement is checked, the selected index is valid, and both price and package id are non-null.
 * Otherwise it returns without any feedback.
 */
package com.lorbezo.ai.ui.vip.point

import androidx.compose.runtime.MutableState
import com.lorbezo.ai.ui.vip.point.VipPointActivity.PointPackage

internal class BuyNowClick(
    private val pointPackages: List<PointPackage>,
    private val activity: VipPointActivity,
    private val isAgreementChecked: MutableState<Boolean>,
    private val selectedPackageIndex: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        if (!isAgreementChecked.value) return
        // getOrNull turns an out-of-range index, such as -1 or the list size, into a quiet return
        // instead of an exception.
        val selectedPackage = pointPackages.getOrNull(selectedPackageIndex.value) ?: return
        val price = selectedPackage.price ?: return
        val packageId = selectedPackage.packageId ?: return
        activity.viewModel.createOrder(price, packageId)
    }
}
