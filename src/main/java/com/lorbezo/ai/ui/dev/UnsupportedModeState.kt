/*
 * Reducer that ignores the incoming state and returns a new ModeUiState with isRecording true,
 * elapsedMs 0 and the captured unsupportedReason.
 */
package com.lorbezo.ai.ui.dev

internal class UnsupportedModeState(
    private val unsupportedReason: String?,
) : (ModeUiState) -> ModeUiState {
    override fun invoke(state: ModeUiState): ModeUiState {
        return ModeUiState(isRecording = true, elapsedMs = 0L, unsupportedReason = unsupportedReason)
    }
}
