/*
 * Converts a tap's x offset into a volume from 0 to 1, using the same thumb-radius arithmetic as
 * the drag handler, and passes it on.
 */
package com.lorbezo.ai.ui.record.component

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

private class VolumeSliderTapHandler(
    private val density: Density,
    private val onValueChange: (Float) -> Unit,
    private val thumbRadius: Dp,
    private val widthState: MutableState<Float>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        val thumbRadiusPx = with(density) { thumbRadius.toPx() }
        // The width must exceed the thumb diameter, because coerceIn throws when its upper bound
        // is below zero.
        val availableWidth = widthState.value - (2 * thumbRadiusPx)

        val clampedX = (offset.x - thumbRadiusPx).coerceIn(0f, availableWidth)
        val volume = (clampedX / availableWidth).coerceIn(0f, 1f)
        onValueChange(volume)
    }
}
