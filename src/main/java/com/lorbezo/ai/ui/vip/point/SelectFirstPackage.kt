/*
 * Sets the selection to the first package when the list is non-empty. On an empty list it leaves
 * the current index unchanged, so a previous value remains.
 */
package com.lorbezo.ai.ui.vip.point

import androidx.compose.runtime.MutableState
import com.lorbezo.ai.ui.vip.point.VipPointActivity.PointPackage

// ========== 默认选中第一个套餐 ==========

internal fun selectFirstPackage(pointPackages: List<PointPackage>, selectedPackageIndex: MutableState<Int>) {
    if (pointPackages.isNotEmpty()) {
        selectedPackageIndex.value = 0
    }
}
