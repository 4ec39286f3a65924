/*
 * Click handler bound to one row index. Invoking it makes that row the selected package, which
 * recomposes everything that reads the state.
 */
package com.lorbezo.ai.ui.vip.point

import androidx.compose.runtime.MutableState

// ========== 选择套餐点击 ==========

internal class SelectPackageClick(private val index: Int, private val selectedPackageIndex: MutableState<Int>) :
    () -> Unit {
    override fun invoke() {
        selectedPackageIndex.value = index
    }
}
