/*
 * Draws an audio recorder control from a caller-owned RecorderVisualState and second count: a
 * timer, a row of repeat, main and done buttons, and a prompt below. The state and seconds come
 * from the caller; this code only maps them to visuals and routes taps to the four callbacks.
 * ActionButton fades each icon in and out by alpha and crossfades icon name changes.
 * formatRecordTime turns the seconds into mm:ss, and digitalResId turns icon names into resource
 * ids during composition.
 */
package com.lorbezo.ai.ui.digital.speach.component

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorbezo.ai.ui.compose.extensions.clickableNoIndication

@Composable
fun DigitalAudioRecorderUi(
    state: RecorderVisualState,
    recordedSeconds: Int,
    modifier: Modifier = Modifier,
    onStartClick: () -> Unit,
    onRepeatClick: () -> Unit,
    onPauseResumeClick: () -> Unit,
    onDoneClick: () -> Unit,
) {
    // These two flags decide which callback the middle button gets and whether the side buttons
    // show; in Recording both are false.
    val isIdle = state == RecorderVisualState.Idle
    val isPaused = state == RecorderVisualState.Paused
    // Idle and Paused share the normal icon, so moving between them causes no icon crossfade; only
    // entering or leaving Recording does.
    val middleIconName = when (state) {
        RecorderVisualState.Recording -> "ic_digital_btn_record_pause"
        else -> "ic_digital_btn_record_normal"
    }
    // This when has no else branch, so any new state must be given a prompt here before this
    // compiles.
    val centerText = when (state) {
        RecorderVisualState.Idle -> "点击进行录制"
        RecorderVisualState.Recording -> "点击停止录制"
        RecorderVisualState.Paused -> "点击继续录制"
    }
    // The timer fades to 0 in Idle instead of leaving the layout, so its height stays reserved and
    // the buttons do not jump when recording starts.
    val timerAlpha by animateFloatAsState(
        targetValue = if (state == RecorderVisualState.Idle) 0f else 1f,
        animationSpec = tween(220),
        label = "recorderTimerAlpha"
    )

    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight(),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = formatRecordTime(recordedSeconds),
                modifier = Modifier.graphicsLayer { alpha = timerAlpha },
                color = Color(0xFF111B43),
                fontSize = 14.sp
            )
        }

        Spacer(modifier = Modifier.height(10.dp))

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The side buttons show only in Paused. When hidden they keep their 56.dp width, so
            // the middle button stays centred in every state.
            ActionButton(
                iconResName = "ic_digital_btn_repeat_record",
                iconSize = 56.dp,
                buttonWidth = 56.dp,
                visible = isPaused,
                onClick = onRepeatClick
            )
            Spacer(modifier = Modifier.width(46.dp))
            // The middle button is always shown. In Idle it calls onStartClick; in Recording and
            // Paused it calls onPauseResumeClick.
            ActionButton(
                iconResName = middleIconName,
                iconSize = 68.dp,
                buttonWidth = 68.dp,
                visible = true,
                onClick = if (isIdle) onStartClick else onPauseResumeClick
            )
            Spacer(modifier = Modifier.width(46.dp))
            ActionButton(
                iconResName = "ic_digital_btn_record_done",
                iconSize = 56.dp,
                buttonWidth = 56.dp,
                visible = isPaused,
                onClick = onDoneClick
            )
        }

        Spacer(modifier = Modifier.height(10.dp))

        // The crossfade is keyed on the prompt string, so it animates only when the state changes
        // the text.
        Crossfade(
            targetState = centerText,
            animationSpec = tween(220),
            label = "recorderCenterTextCrossfade",
            content = DigitalAudioRecorderUiSingletons.currentTextContent
        )
    }
}

@Composable
private fun ActionButton(
    iconResName: String,
    iconSize: Dp,
    buttonWidth: Dp,
    visible: Boolean,
    onClick: () -> Unit,
) {
    // The button fades to alpha 0 rather than being removed, which keeps the row's spacing fixed.
    val iconAlpha by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = tween(220),
        label = "recorderIconAlpha"
    )
    Box(
        modifier = Modifier
            .width(buttonWidth)
            .wrapContentHeight(),
        contentAlignment = Alignment.Center
    ) {
        Crossfade(
            targetState = iconResName,
            animationSpec = tween(220),
            label = "recorderIconCrossfade"
        ) { iconRes ->
            Image(
                painter = painterResource(digitalResId(iconRes)),
                contentDescription = null,
                modifier = Modifier
                    .size(iconSize)
                    .graphicsLayer { alpha = iconAlpha }
                    .clickableNoIndication {
                        // A fully transparent image still gets taps, so this check stops hidden
                        // buttons from firing their callbacks.
                        if (visible) {
                            onClick()
                        }
                    }
            )
        }
    }
}


private fun formatRecordTime(totalSeconds: Int): String {
    // Negative input is clamped to 0, so it shows as 00:00.
    val safe = totalSeconds.coerceAtLeast(0)
    val minutes = safe / 60
    val seconds = safe % 60
    // For example, 125 gives 02:05 and 6000 gives 100:00. %02d only pads to two digits and never
    // cuts a longer minute count.
    return String.format("%02d:%02d", minutes, seconds)
}

// Resolves a resource by name, looking in mipmap first and falling back to drawable.
@Composable
private fun digitalResId(name: String): Int {
    val context = LocalContext.current
    // getIdentifier returns 0 when no resource of that name and type exists, and that is what
    // triggers the drawable lookup.
    val identifier = context.resources.getIdentifier(name, "mipmap", context.packageName)
    if (identifier != 0) {
        return identifier
    }
    return context.resources.getIdentifier(name, "drawable", context.packageName)
}
