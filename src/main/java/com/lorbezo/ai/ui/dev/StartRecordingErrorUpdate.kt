/*
 * State reducer that replaces only the message, with a prefixed text holding the throwable's
 * message.
 */
package com.lorbezo.ai.ui.dev

internal class StartRecordingErrorUpdate(private val t: Throwable) : ((ModeUiState) -> ModeUiState) {
    override fun invoke(it: ModeUiState): ModeUiState = it.copy(message = "录音异常：${t.message}")
}
