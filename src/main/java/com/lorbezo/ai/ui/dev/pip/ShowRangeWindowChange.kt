package com.lorbezo.ai.ui.dev.pip

class ShowRangeWindowChange(
    private val maxSec: Float,
    private val effectiveEnd: Float,
    private val onConfigChange: (PipConfig) -> Unit,
    private val config: PipConfig,
) : (Float) -> Unit {
    override fun invoke(newStart: Float) {
        // Start stays 0.1s below maxSec, leaving room for an end after it.
        val clamped = newStart.coerceIn(0f, maxSec - 0.1f)
        // Push the end forward when the new start gets too close to it
        val newEnd = if (effectiveEnd <= clamped + 0.1f) clamped + 0.5f else effectiveEnd
        // With max 10 and start 9.9, end 10.4 is capped to 10.
        onConfigChange(
            config.copy(
                showStartSec = clamped,
                showEndSec = newEnd.coerceAtMost(maxSec),
            ),
        )
    }
}
