/*
 * Draws a voice-message player row with a play/pause circle, a 20-bar waveform and a delete
 * circle. The caller owns the playback state: this composable only shows isPlaying and forwards
 * taps to onTogglePlay and onDelete. The waveform does not come from the audio. While playing, an
 * effect keyed on isPlaying replaces the random bar heights every 180 ms, and each bar animates
 * toward its new height. Icons are looked up by resource name at runtime.
 */
package com.lorbezo.ai.ui.digital.speach.component

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.lorbezo.ai.ui.compose.extensions.clickableNoIndication

import kotlinx.coroutines.delay
import kotlin.random.Random

@Composable
fun VoicePlaybackPlayerUi(
    isPlaying: Boolean,
    onTogglePlay: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The heights are remembered so that a normal recomposition keeps the same pattern; only the
    // effect below replaces them.
    var barHeights by remember { mutableStateOf(randomBarHeights()) }
    // The effect restarts whenever isPlaying flips. The loop reads the value captured at launch,
    // so a playing run ends only when it is cancelled at delay, not by the while check.
    LaunchedEffect(isPlaying) {
        while (isPlaying) {
            // 播放时每 180ms 刷新一次波形高度。
            barHeights = randomBarHeights()
            delay(180)
        }
        // This runs only when the effect was launched with isPlaying false, so stopping leaves a
        // fresh static pattern.
        barHeights = randomBarHeights()
    }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(46.dp)
                .background(Color(0xFF7514FF), CircleShape)
                .clickableNoIndication(onClick = onTogglePlay),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                painter = painterResource(  digitalResId(
                    if (isPlaying) "ic_audio_icon_pause" else "ic_audio_icon_play"
                )),
                contentDescription = null,
                modifier = Modifier.size(22.dp),
            )
        }

        Row(
            modifier = Modifier
                .padding(start = 12.dp)
                .weight(1f)
                .height(40.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The list always has 20 entries, so the number and order of animateDpAsState calls
            // stay the same between recompositions.
            barHeights.forEach { targetHeight ->
                val animatedHeight by animateDpAsState(
                    targetValue = targetHeight,
                    animationSpec = tween(durationMillis = 150),
                    label = "voiceBarHeight",
                )
                Box(
                    modifier = Modifier
                        .width(2.dp)
                        .height(animatedHeight)
                        .background(Color(0xFF6F22F7), RoundedCornerShape(1.dp)),
                )
            }
        }

        Box(
            modifier = Modifier
                .padding(start = 10.dp)
                .size(36.dp)
                .background(Color.White, CircleShape)
                .clickableNoIndication(onClick = onDelete),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                painter = painterResource(digitalResId("ic_digital_delete")),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                colorFilter = ColorFilter.tint(Color(0xFF111B43)),
            )
        }
    }
}

private fun randomBarHeights(): List<Dp> {
    // nextInt(24) yields 0 to 23, so heights range from 6 dp to 29 dp and fit inside the 40 dp
    // row.
    return List(20) { (6 + Random.nextInt(24)).dp }
}

/**
 * This is composable only because it reads LocalContext.
 */
@Composable
private fun digitalResId(name: String): Int {
    val context = LocalContext.current
    val mipmapId = context.resources.getIdentifier(name, "mipmap", context.packageName)
    // getIdentifier returns 0 when no resource has that name, so a mipmap match wins and drawable
    // is the fallback.
    if (mipmapId != 0) return mipmapId
    return context.resources.getIdentifier(name, "drawable", context.packageName)
}
