/*
 * Takes no arguments, unlike InsufficientPointsToastAction, which writes the same two states
 * together with a message.
 */
package com.lorbezo.ai.ui.digital.speach

import androidx.compose.runtime.MutableState

/** 点数不足时弹出不足弹窗 */
internal class PointInsufficientAction(
    private val pointInsufficientCustomMessageState: MutableState<String>,
    private val showPointInsufficientDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // An empty string replaces any message an earlier InsufficientPointsToastAction left in
        // the shared state.
        pointInsufficientCustomMessageState.value = ""
        showPointInsufficientDialogState.value = true
    }
}
