/*
 * Turns a dragging pointer's x position into a volume from 0 to 1, measured across the track width
 * minus both thumb radii, then reports it.
 */
package com.lorbezo.ai.ui.record.component

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

private class VolumeSliderDragHandler(
    private val density: Density,
    private val onValueChange: (Float) -> Unit,
    private val thumbRadius: Dp,
    private val widthState: MutableState<Float>
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, amount: Float) {
        val thumbRadiusPx = with(density) { thumbRadius.toPx() }
        val availableWidth = widthState.value - (2 * thumbRadiusPx)

        // For example, with a width of 220 px and a radius of 10 px the usable width is 200 px.
        // Then x = 110 gives 0.5, and x = 5 clamps to 0.
        val clampedX = (change.position.x - thumbRadiusPx).coerceIn(0f, availableWidth)
        val volume = (clampedX / availableWidth).coerceIn(0f, 1f)
        onValueChange(volume)
    }
}
