/*
 * Immutable UI state; the defaults mean not loading, empty results, no error and zero elapsed
 * time.
 */
package com.lorbezo.ai.ui.dev

data class SegmentUiState(
    val loading: Boolean = false,
    val resultUrl: String = "",
    val rawJson: String = "",
    val errorText: String? = null,
    val elapsedMs: Long = 0
)
