/*
 * Sets the show range end, kept at least 0.1 seconds after the start.
 */
package com.lorbezo.ai.ui.dev.pip

class ShowRangeEndChange(
    private val config: PipConfig,
    private val maxSec: Float,
    private val onConfigChange: (PipConfig) -> Unit,
) : (Float) -> Unit {
    override fun invoke(newEnd: Float) {
        // With start 2 and max 5, 1 becomes 2.1 and 9 becomes 5.
        val clamped = newEnd.coerceIn(config.showStartSec + 0.1f, maxSec)
        onConfigChange(config.copy(showEndSec = clamped))
    }
}
