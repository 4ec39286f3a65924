/*
 * Click handler that inverts the agreement-checked state on each call, so repeated taps alternate
 * between true and false.
 */
package com.lorbezo.ai.ui.vip.point

import androidx.compose.runtime.MutableState

// ========== 协议点击 ==========

internal class AgreementToggleClick(private val isAgreementChecked: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        isAgreementChecked.value = !isAgreementChecked.value
    }
}
