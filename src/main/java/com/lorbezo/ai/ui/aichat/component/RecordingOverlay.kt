/*
 * Shows a full-screen white overlay while a voice message is being recorded, with a hint line
 * above a rounded card holding a moving bar waveform. The willCancel flag alone switches the card
 * colour, hint colour and hint text between send mode and cancel mode. The waveform is purely
 * decorative: it shows random bar heights and does not read any audio input.
 */
package com.lorbezo.ai.ui.aichat.component

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.random.Random

/**
 * Stateless: the caller owns willCancel and recomposes the overlay whenever the cancel gesture
 * state changes.
 */
@Composable
fun RecordingOverlay(
    willCancel: Boolean,
    modifier: Modifier = Modifier
) {
    val cardColor = if (willCancel) {
        Color(0xFFFF150D)
    } else {
        Color(0xFF156BFF)
    }

    val tipColor = if (willCancel) {
        Color(0xFFE65A5A)
    } else {
        Color(0xFF7A7A7A)
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White),
        contentAlignment = Alignment.BottomCenter
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.Center)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // The hints say "release to cancel" in cancel mode and "release to send, slide up to
            // cancel" otherwise.
            val tipText = if (willCancel) {
                "松手取消"
            } else {
                "松手发送，上移取消"
            }

            Text(
                text = tipText,
                color = tipColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )

            Spacer(modifier = Modifier.height(4.dp))

            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(36.dp),
                shape = RoundedCornerShape(12.dp),
                color = cardColor,
                shadowElevation = 4.dp
            ) {
                RandomAudioWave(
                    color = Color.White,
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
    }
}

@Composable
private fun RandomAudioWave(
    color: Color,
    modifier: Modifier = Modifier
) {
    val count = 34
    // The random source is kept across recompositions, so the bars keep changing rather than
    // restarting from the same seed.
    val random = remember { Random(System.currentTimeMillis()) }
    // All bars start at 0.35 so the first frame shows a flat row before the loop starts.
    val amplitudes = remember {
        mutableStateListOf<Float>().apply {
            repeat(count) { add(0.35f) }
        }
    }

    // Picks new random bar heights every 90 ms while composed
    LaunchedEffect(Unit) {
        // The loop ends only when the composable leaves composition and the effect's coroutine is
        // cancelled.
        while (true) {
            for (i in 0 until count) {
                // nextFloat is in [0, 1), so each amplitude lands in [0.18, 1.0).
                val next = random.nextFloat() * 0.82f + 0.18f
                amplitudes[i] = next
            }
            // The 80 ms tween below is shorter than this 90 ms delay, so each bar mostly reaches
            // its target before the next one is picked.
            delay(90)
        }
    }

    // One animation state per bar; count is fixed, so the order of these calls stays the same on
    // every recomposition.
    val animatedAmplitudes = List(count) { i ->
        animateFloatAsState(
            targetValue = amplitudes[i],
            animationSpec = tween(80),
            label = "record_wave_$i"
        ).value
    }

    Canvas(
        modifier = modifier.alpha(0.98f)
    ) {
        val barCount = count
        // Dividing by barCount + 1 leaves one gap at each edge; with a width of 350 px, spacing is
        // 10 px and bars are 4.4 px wide.
        val spacing = size.width / (barCount + 1)
        val barWidth = spacing * 0.44f
        val centerY = size.height / 2f

        animatedAmplitudes.forEachIndexed { index, amp ->
            val x = spacing * (index + 1)
            // With height H, amplitude 0.18 gives a bar of about 0.15H and 1.0 gives 0.375H,
            // centred on the middle.
            val h = size.height * (amp * 0.55f + 0.20f) / 2f
            drawLine(
                color = color,
                start = Offset(x, centerY - h / 2f),
                end = Offset(x, centerY + h / 2f),
                strokeWidth = barWidth,
                cap = StrokeCap.Round
            )
        }
    }
}
