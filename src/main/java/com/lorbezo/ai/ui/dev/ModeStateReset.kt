/*
 * Ignores the incoming state and returns a fresh ModeUiState with unsupportedReason null.
 */
package com.lorbezo.ai.ui.dev

internal object ModeStateReset : (ModeUiState) -> ModeUiState {
    override fun invoke(state: ModeUiState): ModeUiState {
        return ModeUiState(unsupportedReason = null)
    }
}
