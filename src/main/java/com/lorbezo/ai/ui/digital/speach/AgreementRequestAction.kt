/*
 * Works on the same four states as AgreementMediaAction, but stores a callback to run later
 * instead of a chosen media item.
 */
package com.lorbezo.ai.ui.digital.speach

import androidx.compose.runtime.MutableState

/** 须同意数字人协议后才可执行的操作：记录 onAgree 并弹出协议弹窗 */
internal class AgreementRequestAction(
    private val agreementMediaIndexState: MutableState<Int>,
    private val agreementMediaIsVideoState: MutableState<Boolean>,
    private val pendingAgreementActionState: MutableState<(() -> Unit)?>,
    private val showDigitalAgreementDialogState: MutableState<Boolean>
) : (() -> Unit) -> Unit {
    override fun invoke(onAgree: () -> Unit) {
        // -1 marks that no media index was chosen, unlike AgreementMediaAction, which stores the
        // index it is given.
        agreementMediaIndexState.value = -1
        agreementMediaIsVideoState.value = true
        pendingAgreementActionState.value = onAgree
        showDigitalAgreementDialogState.value = true
    }
}
