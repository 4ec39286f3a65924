/*
 * Shows a thinking indicator made of a label and a row of pulsing dots. One infinite transition
 * moves phase linearly from 0 to 1 every 1600 ms, then restarts. Every dot reads that same phase,
 * shifted by its index through dotOpacity. This makes the dots brighten and fade in a staggered
 * wave. The label and the dots share one fixed gray.
 */
@file:JvmName("AiChatGeneratingMessageKt")

package com.lorbezo.ai.ui.aichat.component.message

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.sin

@Composable
fun AiChatGeneratingMessage(
    textColor: Color,
    modifier: Modifier = Modifier
) {
    val transition = rememberInfiniteTransition(label = "thinking")
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = CYCLE_DURATION_MS, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "phase"
    )

    Row(
        modifier = modifier.height(20.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "思考中",
            color = ThinkingColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )

        Row(
            horizontalArrangement = Arrangement.spacedBy(DotSpacing)
        ) {
            // The dot index sets its phase shift, so neighbouring dots peak 0.18 of a cycle, or
            // 288 ms, apart.
            repeat(DOT_COUNT) { index ->
                Box(
                    modifier = Modifier
                        .size(DotDiameter)
                        .graphicsLayer {
                            alpha = dotOpacity(phase, index)
                        }
                        .clip(CircleShape)
                        .background(ThinkingColor)
                )
            }
        }
    }
}

private fun dotOpacity(phase: Float, index: Int): Float {
    // Shifts the shared phase by 0.18 per dot and wraps it into [0, 1). For example, phase 0.9 for
    // dot 2 gives 1.26, which wraps to 0.26. The branch adds 1 back if the remainder comes out
    // below zero.
    val raw = ((phase + index * DOT_PHASE_OFFSET) % 1.0).let { if (it < 0.0) it + 1.0 else it }
    val wave = PI * 2.0
    val offset = -PI / 2.0
    // The −π/2 offset starts the sine at its minimum. So pulse is 0 at raw 0, reaches 1 at raw 0.5
    // and falls back to 0 at raw 1.
    val pulse = (
        sin(raw * wave + offset) + 1.0
        ) / 2.0
    // Scales pulse 0..1 to an alpha of 0.22..1.0, so a dot never fully disappears.
    return (pulse * 0.78 + 0.22).toFloat()
}

private const val CYCLE_DURATION_MS = 1600
private const val DOT_COUNT = 3
private const val DOT_PHASE_OFFSET = 0.18
private val ThinkingColor = Color(0.294f, 0.333f, 0.388f)
private val DotDiameter = 6.dp
private val DotSpacing = 6.dp
