/*
 * Immutable snapshot of one mode card's state: timing, input level, saved file, status text and
 * metrics; every change goes through copy.
 */
package com.lorbezo.ai.ui.dev

import com.lorbezo.ai.ui.dev.noise.ProcessingStats

import java.io.File

internal data class ModeUiState(
    val isRecording: Boolean = false,
    val durationMs: Long = 0,
    val elapsedMs: Long = 0,
    val level: Float = 0f,
    val resultFile: File? = null,
    val message: String? = null,
    val stats: ProcessingStats? = null,
    val unsupportedReason: String? = null,
)
