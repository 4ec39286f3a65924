package com.lorbezo.ai.ui.dev.pagviewer

/**
 * State objects.
 */
internal data class PendingPick(
    val row: Int,
    val isRange: Boolean,
    val rangeStart: Long = 0L,
    val rangeDuration: Long = 0L,
)
