/*
 * Reducer copying the given state with elapsedMs set to the captured value.
 */
package com.lorbezo.ai.ui.dev

internal class ElapsedUpdate(
    private val elapsed: Long,
) : (ModeUiState) -> ModeUiState {
    override fun invoke(state: ModeUiState): ModeUiState {
        return state.copy(elapsedMs = elapsed)
    }
}
