/*
 * Reducer copying the given state with level set to the captured value.
 */
package com.lorbezo.ai.ui.dev

internal class LevelUpdate(
    private val lvl: Float,
) : (ModeUiState) -> ModeUiState {
    override fun invoke(state: ModeUiState): ModeUiState {
        return state.copy(level = lvl)
    }
}
