/*
 * Takes a media index and a video flag and writes the same four states that AgreementRequestAction
 * writes when both are built on them.
 */
package com.lorbezo.ai.ui.digital.speach

import androidx.compose.runtime.MutableState

/** 记录所选媒体，清除待执行操作，并弹出数字人协议弹窗 */
internal class AgreementMediaAction(
    private val agreementMediaIndexState: MutableState<Int>,
    private val agreementMediaIsVideoState: MutableState<Boolean>,
    private val pendingAgreementActionState: MutableState<(() -> Unit)?>,
    private val showDigitalAgreementDialogState: MutableState<Boolean>
) : (Int, Boolean) -> Unit {
    override fun invoke(index: Int, isVideo: Boolean) {
        agreementMediaIndexState.value = index
        agreementMediaIsVideoState.value = isVideo
        // Null drops any onAgree that an earlier AgreementRequestAction stored in the shared
        // state.
        pendingAgreementActionState.value = null
        showDigitalAgreementDialogState.value = true
    }
}
