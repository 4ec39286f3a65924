/*
 * Draws a full-width strip, 220 dp tall, whose colour fades vertically from an opaque light tint
 * at the top to fully transparent at the bottom.
 */
package com.lorbezo.ai.ui.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun TopGradientBackground(
    modifier: Modifier = Modifier
) {
    // 渐变色队列
    val gradient = Brush.verticalGradient(
        colors = listOf(
            Color(0xFFEBE7FF),
            Color(0x00FFFFFF)
        )
    )
    // The Box has no children and only paints, so placing it first in a parent Box lets later
    // siblings draw over the gradient.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(220.dp)
            .background(brush = gradient)
    )
}
