package com.lorbezo.ai.ui.dev

internal class StopRecordingErrorUpdate(private val before: ModeUiState, private val t: Throwable) : ((ModeUiState) -> ModeUiState) {
    /**
     * Starts from before, not the passed state; resultFile and stats keep snapshot values.
     */
    override fun invoke(it: ModeUiState): ModeUiState = before.copy(
        isRecording = false,
        level = 0f,
        message = "停止失败：${t.message}"
    )
}
