/*
 * Flips the shared agreement-checked state, which BuyNowAction and BuyNowLabel read.
 */
package com.lorbezo.ai.ui.vip.member

import androidx.compose.runtime.MutableState

private class ToggleAgreementAction(private val isAgreementChecked: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        isAgreementChecked.value = !isAgreementChecked.value
    }
}
