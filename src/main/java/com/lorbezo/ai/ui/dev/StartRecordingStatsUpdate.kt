/*
 * State reducer that copies the given ProcessingStats into a ModeUiState and leaves every other
 * field unchanged.
 */
package com.lorbezo.ai.ui.dev

import com.lorbezo.ai.ui.dev.noise.ProcessingStats

internal class StartRecordingStatsUpdate(private val stats: ProcessingStats) : ((ModeUiState) -> ModeUiState) {
    override fun invoke(it: ModeUiState): ModeUiState = it.copy(stats = stats)
}
