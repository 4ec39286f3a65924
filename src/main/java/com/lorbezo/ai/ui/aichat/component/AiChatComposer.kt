/*
 * Draws the chat input bar and turns its touches into callbacks. Apart from two focus flags, every
 * value comes from the caller and every action goes back out through a lambda. Voice mode, input
 * mode and whether the text is blank decide what the bar shows. The left slot becomes a
 * press-to-talk area, a hold-to-record placeholder or a multi-line text field. The right slot
 * shows the mode, attachment and send buttons. The two placeholder areas and the voice button send
 * raw touches through holdToRecordGesture, which tells a tap from a hold and reports when
 * recording starts, whether it is marked for cancel, and when it ends.
 */
package com.lorbezo.ai.ui.aichat.component

import android.view.MotionEvent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorbezo.ai.R
import com.lorbezo.ai.ui.aichat.AiChatPendingFile
import com.lorbezo.ai.ui.aichat.AiChatPendingImage
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The caller must feed back value, isInputMode, isVoiceMode, isRecording and the other flags for
 * the bar to change. The three recording callbacks are shared by every hold-to-record area.
 * onRecordingMove and onRecordingEnd get true when the finger is past the cancel threshold.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun AiChatComposer(
    value: String,
    isSending: Boolean,
    attachmentExpanded: Boolean,
    pendingImages: List<AiChatPendingImage>,
    pendingFiles: List<AiChatPendingFile>,
    isInputMode: Boolean,
    isVoiceMode: Boolean,
    isRecording: Boolean,
    willCancelRecording: Boolean,
    onValueChange: (String) -> Unit,
    onSendClick: () -> Unit,
    onTapInput: () -> Unit,
    onBlurInput: () -> Unit,
    onEnterVoiceMode: () -> Unit,
    onEnterKeyboardMode: () -> Unit,
    onToggleAttachment: () -> Unit,
    onRecordingStart: () -> Unit,
    onRecordingMove: (Boolean) -> Unit,
    onRecordingEnd: (Boolean) -> Unit,
    onRemoveImage: (String) -> Unit,
    onCameraClick: () -> Unit,
    onGalleryClick: () -> Unit,
    onRemoveFile: (String) -> Unit,
    onFileClick: () -> Unit
) {
    val keyboardController = LocalSoftwareKeyboardController.current
    // One FocusRequester outlives recompositions. It is attached to the text field and used by the
    // LaunchedEffect to focus the field when input mode starts.
    val focusRequester = remember { FocusRequester() }
    // Set just before the field requests focus on entering input mode. The next focus loss is then
    // swallowed once, so that blur does not call onBlurInput and drop out of input mode. The flag
    // is cleared at that point, or once focus is gained.
    val shouldFocusOnAttach = remember { mutableStateOf(false) }
    // True when at least one image or file is pending, for example one image and no files. It
    // shows the pending section. When the text is blank, it also puts a send button where the
    // attachment toggle would be, so attachments can be sent without text.
    val hasPendingAttachments = pendingImages.isNotEmpty() || pendingFiles.isNotEmpty()

    // The outer Box stacks the recording overlay over the composer column. The overlay is declared
    // after the column, so it is drawn on top.
    Box(
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
        ) {
            // A 10 dp strip above the white panel, shaded from transparent at the top into the
            // given color.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(10.dp)
                    .background(
                        brush = Brush.verticalGradient(
                            colors = listOf(
                                Color.Transparent,
                                Color(0x14000000)
                            )
                        )
                    )
            )
            // White area behind both the input card and the attachment panel, so the panel sits on
            // the same background as the card.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
            ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 10.dp)
                ) {
                    // Rounded card with a 1 dp border. It holds the optional pending attachments
                    // and the input row.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(24.dp),
                        color = Color.White,
                        shadowElevation = 0.dp,
                        border = BorderStroke(1.dp, Color(0xFFEBEDF6))
                    ) {
                        Column(
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            // The pending section and its divider appear only while something is
                            // pending; otherwise the card holds just the input row.
                            if (hasPendingAttachments) {
                                AiChatPendingAttachmentSection(
                                    pendingImages = pendingImages,
                                    pendingFiles = pendingFiles,
                                    onRemoveImage = onRemoveImage,
                                    onAddImageCameraClick = onCameraClick,
                                    onAddImageGalleryClick = onGalleryClick,
                                    onRemoveFile = onRemoveFile,
                                    onAddFileClick = onFileClick,
                                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 14.dp)
                                )
                                Divider(
                                    color = Color(0xFFF0F2F5)
                                )
                            }
                            // The input row is at least 48 dp tall. The left slot takes the
                            // leftover width through weight, and the buttons keep their own size.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 48.dp)
                                    .padding(horizontal = 14.dp, vertical = 5.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Box(
                                    modifier = Modifier.weight(1f),
                                    contentAlignment = Alignment.CenterStart
                                ) {
                                    // Branch order matters. Voice mode with blank text comes
                                    // first, then non-input mode with blank text. Everything else,
                                    // including any non-blank text in either mode, shows the real
                                    // text field, so typed text is never hidden behind a proxy.
                                    when {
                                        isVoiceMode && value.isBlank() -> {
                                            // In voice mode the whole slot is a press-and-hold
                                            // area. A short tap does nothing here because this
                                            // proxy passes an empty onTap.
                                            PressToTalkInputProxy(
                                                text = "按住说话",
                                                onRecordingStart = onRecordingStart,
                                                onRecordingMove = onRecordingMove,
                                                onRecordingEnd = onRecordingEnd
                                            )
                                        }

                                        !isInputMode && value.isBlank() -> {
                                            // Idle look of the field: a tap calls onTapInput,
                                            // while a hold starts recording without entering input
                                            // mode.
                                            HoldToRecordInputProxy(
                                                placeholder = "发送消息或按住说话",
                                                onTap = onTapInput,
                                                onRecordingStart = onRecordingStart,
                                                onRecordingMove = onRecordingMove,
                                                onRecordingEnd = onRecordingEnd
                                            )
                                        }

                                        else -> {
                                            // The field reports its unfocused state once when it is attached; that is no blur.
                                            val isAttachReport = remember { mutableStateOf(true) }
                                            // The real field, shown in input mode or whenever text
                                            // is present. It grows to at most three lines, and its
                                            // IME Send action is wired to onSendClick.
                                            BasicTextField(
                                                value = value,
                                                onValueChange = onValueChange,
                                                modifier = Modifier
                                                    .fillMaxWidth()
                                                    .focusRequester(focusRequester)
                                                    .onFocusChanged { focusState ->
                                                        val hasFocus = focusState.isFocused
                                                        // isAttachReport is remembered inside this when
                                                        // branch. Leaving the branch for a proxy and coming
                                                        // back creates it anew as true, so each re-entry
                                                        // skips its own first report again.
                                                        if (isAttachReport.value) {
                                                            isAttachReport.value = false
                                                            return@onFocusChanged
                                                        }
                                                        // A real gain of focus means the requested focus
                                                        // arrived, so the one-time swallow is no longer
                                                        // pending and a later loss counts as a blur.
                                                        if (hasFocus) {
                                                            shouldFocusOnAttach.value = false
                                                        }
                                                        if (!hasFocus && shouldFocusOnAttach.value) {
                                                            shouldFocusOnAttach.value = false
                                                            return@onFocusChanged
                                                        }
                                                        // Only a blur with blank text leaves input mode. If
                                                        // the user typed text and then tapped elsewhere, no
                                                        // callback fires, and the field stays because
                                                        // non-blank text always selects this branch.
                                                        if (!hasFocus && value.isBlank()) {
                                                            onBlurInput()
                                                        }
                                                    },
                                                textStyle = TextStyle(
                                                    color = Color(0xFF111827),
                                                    fontSize = 16.sp,
                                                    lineHeight = 22.sp
                                                ),
                                                keyboardOptions = KeyboardOptions(
                                                    imeAction = ImeAction.Send
                                                ),
                                                keyboardActions = KeyboardActions(
                                                    onSend = {
                                                        onSendClick()
                                                    }
                                                ),
                                                singleLine = false,
                                                maxLines = 3,
                                                decorationBox = { innerTextField ->
                                                    Box(
                                                        modifier = Modifier.fillMaxWidth()
                                                    ) {
                                                        // The placeholder is drawn under the inner field
                                                        // only while the text is blank. Whitespace-only text
                                                        // such as three spaces counts as blank, so the
                                                        // placeholder still shows under it.
                                                        if (value.isBlank()) {
                                                            Text(
                                                                text = "发送消息或按住说话",
                                                                color = Color(0xFF8A9199),
                                                                fontSize = 16.sp
                                                            )
                                                        }
                                                        innerTextField()
                                                    }
                                                }
                                            )
                                            // Keyed on isInputMode, this runs when the branch
                                            // enters composition and again whenever the flag
                                            // changes. Effects launch after the composition is
                                            // applied, so focusRequester is already attached to
                                            // the field when requestFocus is called. When the flag
                                            // turns false, nothing is done here.
                                            LaunchedEffect(isInputMode) {
                                                if (isInputMode) {
                                                    shouldFocusOnAttach.value = true
                                                    focusRequester.requestFocus()
                                                    // The keyboard is shown explicitly as well as
                                                    // focused. If no keyboard controller is available,
                                                    // the safe call skips this step.
                                                    keyboardController?.show()
                                                }
                                            }
                                        }
                                    }
                                }

                                Spacer(modifier = Modifier.width(12.dp))
                                // Blank text is checked first. Any text gives a lone send button.
                                // Blank text gives a mode toggle plus either send, when
                                // attachments are pending, or the attachment toggle.
                                when {
                                    value.isBlank() -> {
                                        if (hasPendingAttachments) {
                                            // In voice mode the toggle returns to keyboard mode.
                                            // Otherwise the voice button switches to voice mode on
                                            // a tap and starts recording on a hold.
                                            if (isVoiceMode) {
                                                ImageCircleActionButton(
                                                    iconResId = R.mipmap.icon_agent_keybord,
                                                    contentDescription = "键盘",
                                                    onClick = onEnterKeyboardMode
                                                )
                                            } else {
                                                RecordModeActionButton(
                                                    onClick = onEnterVoiceMode,
                                                    onRecordingStart = onRecordingStart,
                                                    onRecordingMove = onRecordingMove,
                                                    onRecordingEnd = onRecordingEnd
                                                )
                                            }
                                            Spacer(modifier = Modifier.width(8.dp))
                                            // Send stays visible but grey and unclickable while
                                            // isSending is true.
                                            SendActionButton(enabled = !isSending, onClick = onSendClick)
                                        } else {
                                            if (isVoiceMode) {
                                                ImageCircleActionButton(
                                                    iconResId = R.mipmap.icon_agent_keybord,
                                                    contentDescription = "键盘",
                                                    onClick = onEnterKeyboardMode
                                                )
                                            } else {
                                                RecordModeActionButton(
                                                    onClick = onEnterVoiceMode,
                                                    onRecordingStart = onRecordingStart,
                                                    onRecordingMove = onRecordingMove,
                                                    onRecordingEnd = onRecordingEnd
                                                )
                                            }
                                            Spacer(modifier = Modifier.width(8.dp))
                                            // When expanded, the same icon is turned 45 degrees
                                            // and gets a different description. The panel below
                                            // opens only when the caller reports
                                            // attachmentExpanded as true.
                                            ImageCircleActionButton(
                                                iconResId = R.mipmap.icon_agent_add,
                                                contentDescription = if (attachmentExpanded) "收起附件" else "附件",
                                                rotationDegrees = if (attachmentExpanded) 45f else 0f,
                                                onClick = onToggleAttachment
                                            )
                                        }
                                    }

                                    else -> {
                                        // With text present, only send is offered; the mode and
                                        // attachment buttons are hidden until the text is blank
                                        // again.
                                        SendActionButton(enabled = !isSending, onClick = onSendClick)
                                    }
                                }
                            }
                        }
                    }
                }
                // The attachment panel sits below the card inside the white area. It shares the
                // camera, gallery and file callbacks with the pending section.
                if (attachmentExpanded) {
                    AttachmentPanel(
                        onCameraClick = onCameraClick,
                        onGalleryClick = onGalleryClick,
                        onFileClick = onFileClick,
                        modifier = Modifier.padding(start = 16.dp, top = 10.dp, end = 16.dp)
                    )
                }
            }
        }
    }
    // While isRecording is true, the overlay covers the top 82 dp of the composer, starting at the
    // gradient strip, and receives the current cancel state.
    if (isRecording) {
        RecordingOverlay(
            willCancel = willCancelRecording,
            modifier = Modifier
                .align(Alignment.TopStart)
                .fillMaxWidth()
                .height(82.dp)
        )
    }
    }
}

/**
 * A placeholder text with the whole width as its touch target. The padding comes after the gesture
 * modifier, so the padded space also receives touches.
 */
@Composable
private fun HoldToRecordInputProxy(
    placeholder: String,
    onTap: () -> Unit,
    onRecordingStart: () -> Unit,
    onRecordingMove: (Boolean) -> Unit,
    onRecordingEnd: (Boolean) -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .holdToRecordGesture(
                onTap = onTap,
                onRecordingStart = onRecordingStart,
                onRecordingMove = onRecordingMove,
                onRecordingEnd = onRecordingEnd
            )
            .padding(vertical = 4.dp)
    ) {
        Text(
            text = placeholder,
            color = Color(0xFF98A2B3),
            fontSize = 16.sp
        )
    }
}

/**
 * Centered bold label on the same gesture. A tap is ignored, so only holds have an effect.
 */
@Composable
private fun PressToTalkInputProxy(
    text: String,
    onRecordingStart: () -> Unit,
    onRecordingMove: (Boolean) -> Unit,
    onRecordingEnd: (Boolean) -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .holdToRecordGesture(
                onTap = {},
                onRecordingStart = onRecordingStart,
                onRecordingMove = onRecordingMove,
                onRecordingEnd = onRecordingEnd
            )
            .padding(vertical = 4.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = Color(0xFF111827),
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * A 38 dp circular target around a 24 dp voice icon. A tap runs onClick and a hold records, both
 * through the same gesture handler.
 */
@Composable
private fun RecordModeActionButton(
    onClick: () -> Unit,
    onRecordingStart: () -> Unit,
    onRecordingMove: (Boolean) -> Unit,
    onRecordingEnd: (Boolean) -> Unit
) {
    Box(
        modifier = Modifier
            .size(38.dp)
            .clip(CircleShape)
            .holdToRecordGesture(
                onTap = onClick,
                onRecordingStart = onRecordingStart,
                onRecordingMove = onRecordingMove,
                onRecordingEnd = onRecordingEnd
            ),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(id = R.mipmap.icon_agent_voice),
            contentDescription = "语音",
            modifier = Modifier.size(24.dp)
        )
    }
}

/**
 * Both fills are Brush values, so one background call serves both states. The outer 38 dp box is
 * the clickable target; inside are a 24 dp disc and a 15 dp arrow.
 */
@Composable
private fun SendActionButton(enabled: Boolean = true, onClick: () -> Unit) {
    val buttonBackground = if (enabled) {
        Brush.horizontalGradient(
            colors = listOf(
                Color(0xFF5956FF),
                Color(0xFF9B74FF)
            )
        )
    } else {
        SolidColor(Color(0xFFD0D5DD))
    }
    Box(
        modifier = Modifier
            .size(38.dp)
            .clip(CircleShape)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .size(24.dp)
                .clip(CircleShape)
                .background(brush = buttonBackground, shape = CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Default.ArrowUpward,
                contentDescription = "发送",
                modifier = Modifier.size(15.dp),
                tint = if (enabled) Color.White else Color(0xFF667085)
            )
        }
    }
}

/**
 * Same 38 dp target and 24 dp icon as the other buttons. rotationDegrees turns only the image, not
 * the click area.
 */
@Composable
private fun ImageCircleActionButton(
    iconResId: Int,
    contentDescription: String,
    rotationDegrees: Float = 0f,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .size(38.dp)
            .clip(CircleShape)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(id = iconResId),
            contentDescription = contentDescription,
            modifier = Modifier
                .size(24.dp)
                .rotate(rotationDegrees)
        )
    }
}

// A short touch is a tap; holding for 280 ms starts recording, and sliding up past the threshold marks it for cancel.
@OptIn(ExperimentalComposeUiApi::class)
private fun Modifier.holdToRecordGesture(
    onTap: () -> Unit,
    onRecordingStart: () -> Unit,
    onRecordingMove: (Boolean) -> Unit,
    onRecordingEnd: (Boolean) -> Unit
): Modifier = composed {
    // The y of ACTION_DOWN in the element's own coordinates. Since y grows downward, startY minus
    // the current y is positive when the finger has moved up.
    val startY = remember { mutableStateOf(0f) }
    // Local to this gesture and separate from the composer's isRecording parameter. Only the hold
    // timer sets it to true, and it decides whether a release is a tap or the end of a recording.
    val isRecording = remember { mutableStateOf(false) }
    // Jobs launched here belong to this composition and end with it.
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current
    // 40 dp converted to pixels. For example, a density of 2.75 gives 110 px. It is recomputed on
    // each recomposition.
    val cancelThresholdPx = with(context.resources.displayMetrics) { 40f * density }
    // The pending hold timer; launching a new one always cancels the old, so at most one runs.
    val holdJob = remember { mutableStateOf<Job?>(null) }
    // When the element leaves composition, a pending timer is cancelled, so onRecordingStart
    // cannot fire for an element that is gone.
    DisposableEffect(Unit) {
        onDispose {
            holdJob.value?.cancel()
            holdJob.value = null
        }
    }
    // Every branch returns true, claiming the whole touch stream, so MOVE, UP and CANCEL keep
    // arriving here. event.action is not masked, so pointer actions from a second finger fall into
    // else.
    pointerInteropFilter(
        onTouchEvent = { event ->
            when (event.action) {
                // A new press resets the state and replaces any earlier timer before starting its
                // own.
                MotionEvent.ACTION_DOWN -> {
                    startY.value = event.y
                    isRecording.value = false
                    holdJob.value?.cancel()
                    // Released at 200 ms, the timer is cancelled in ACTION_UP before its delay
                    // ends, and the press is a tap. Held to 280 ms, it marks recording and calls
                    // onRecordingStart.
                    holdJob.value = coroutineScope.launch {
                        delay(280L)
                        isRecording.value = true
                        onRecordingStart()
                    }
                    true
                }

                MotionEvent.ACTION_MOVE -> {
                    // Moves before recording starts report nothing. During recording each move
                    // reports the current state. With density 2.75 and a press at y 300, moving to
                    // y 180 gives 120 > 110, so true; moving back to y 250 gives 50, so false
                    // again.
                    if (isRecording.value) {
                        onRecordingMove(startY.value - event.y > cancelThresholdPx)
                    }
                    true
                }

                MotionEvent.ACTION_UP -> {
                    // The timer is cancelled first so that a release just before 280 ms cannot
                    // start a recording afterwards.
                    holdJob.value?.cancel()
                    holdJob.value = null
                    if (isRecording.value) {
                        isRecording.value = false
                        // The final cancel decision uses the release position with the same
                        // upward-distance rule as the moves.
                        onRecordingEnd(startY.value - event.y > cancelThresholdPx)
                    } else {
                        // A release before the timer fires is a tap even if the finger slid far
                        // away during the press.
                        onTap()
                    }
                    true
                }

                MotionEvent.ACTION_CANCEL -> {
                    holdJob.value?.cancel()
                    holdJob.value = null
                    if (isRecording.value) {
                        isRecording.value = false
                        // A stream cancelled by the system always ends an active recording as
                        // cancelled. If no recording had started, nothing is reported, not even a
                        // tap.
                        onRecordingEnd(true)
                    }
                    true
                }

                else -> true
            }
        }
    )
}
