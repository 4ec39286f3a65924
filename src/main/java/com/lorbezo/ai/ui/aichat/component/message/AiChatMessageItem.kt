/*
 * Renders one chat message as a bubble, using a renderer that AiChatMessageRendererRegistry picks
 * for the content type. User messages align to the end with a gradient background, or a grey one
 * for images, while assistant messages align to the start on a white elevated surface. For text
 * and markdown content, a long press stores the press point and sets a flag that opens a copy
 * popup, placed by a custom position provider. Renderers get the same long-press callback through
 * their context. Under the last assistant message, if the renderer allows it, a copy icon row
 * calls onCopyClick directly.
 */
package com.lorbezo.ai.ui.aichat.component.message

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import com.lorbezo.ai.R
import com.lorbezo.ai.ui.aichat.AiChatContent
import com.lorbezo.ai.ui.aichat.AiChatMessage
import com.lorbezo.ai.ui.aichat.AiChatRole
import kotlin.math.roundToInt

@Composable
fun AiChatMessageItem(
    message: AiChatMessage,
    isLastMessage: Boolean,
    onCopyClick: () -> Unit,
) {
    val isUser = message.role == AiChatRole.USER
    val isImage = message.content is AiChatContent.Image
    // This flag gates the whole copy-popup path, so images and any other content type never open
    // the popup.
    val isTextMessage = message.content is AiChatContent.Text || message.content is AiChatContent.Markdown
    // Despite the name, this value is never drawn as a background; it only reaches the renderer as
    // textColor, white on the user gradient and dark on the white assistant surface.
    val bubbleColor = if (isUser) Color.White else Color(0xFF111827)
    val renderer = AiChatMessageRendererRegistry.resolve(message.content)
    // RoundedCornerShape takes topStart, topEnd, bottomEnd, bottomStart. User bubbles get a 4dp
    // top-end corner and assistant bubbles a 4dp top-start corner, so the sharp corner sits on the
    // sender's side; images keep all four corners round.
    val bubbleShape = if (isImage) {
        RoundedCornerShape(16.dp)
    } else if (isUser) {
        RoundedCornerShape(16.dp, 4.dp, 16.dp, 16.dp)
    } else {
        RoundedCornerShape(4.dp, 16.dp, 16.dp, 16.dp)
    }
    // Keyed on message.id, so if this slot shows a different message, the popup flag and the press
    // point reset instead of carrying over.
    val showCopyPopup = remember(message.id) { mutableStateOf(false) }
    val pressOffset = remember(message.id) { mutableStateOf(Offset.Zero) }
    // The offset is ignored unless the content is text, so a renderer that calls onLongPress on an
    // image has no effect.
    val showPopupAt: (Offset) -> Unit = remember(isTextMessage, pressOffset, showCopyPopup) {
        { offset ->
            if (isTextMessage) {
                pressOffset.value = offset
                showCopyPopup.value = true
            }
        }
    }
    val longPressModifier = if (isTextMessage) {
        // The gesture detector restarts only when message.id changes. The offset it reports is in
        // the bubble's own coordinates.
        Modifier.pointerInput(message.id) {
            detectTapGestures(
                onLongPress = { offset -> showPopupAt(offset) }
            )
        }
    } else {
        Modifier
    }
    val context = AiChatMessageRenderContext(
        message = message,
        isUser = isUser,
        textColor = bubbleColor,
        onLongPress = showPopupAt
    )

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = if (isUser) Alignment.End else Alignment.Start
    ) {
        BoxWithConstraints {
            // Only user bubbles are capped at 82% of the width (for example 400dp gives 328dp);
            // assistant bubbles may use the full maxWidth.
            val maxBubbleWidth = maxWidth * 0.82f
            if (isUser) {
                Box(
                    modifier = Modifier
                        .widthIn(max = maxBubbleWidth)
                        .wrapContentWidth()
                        .clip(bubbleShape)
                        .then(
                            if (isImage) {
                                Modifier.background(Color(0xFFF3F4F6))
                            } else {
                                Modifier.background(
                                    Brush.horizontalGradient(
                                        listOf(Color(0xFF5956FF), Color(0xFF9B74FF))
                                    )
                                )
                            }
                        )
                        .then(longPressModifier)
                ) {
                    renderer.Render(
                        content = message.content,
                        context = context,
                        modifier = Modifier
                    )
                }
            } else {
                Surface(
                    modifier = Modifier
                        .widthIn(max = maxWidth)
                        .wrapContentWidth()
                        .then(longPressModifier),
                    shape = bubbleShape,
                    color = Color.White,
                    tonalElevation = 0.dp,
                    shadowElevation = 1.dp
                ) {
                    renderer.Render(
                        content = message.content,
                        context = context,
                        modifier = Modifier
                    )
                }
            }

            // The popup anchors to this BoxWithConstraints, whose bubble starts at its top-left
            // corner, so the position provider adds the press offset to the anchor's top-left
            // corner.
            if (showCopyPopup.value) {
                val density = LocalDensity.current
                val gapPx = with(density) { 8.dp.roundToPx() }
                // Rebuilt on each new press point, so the popup moves to the latest long press.
                val popupPositionProvider = remember(pressOffset.value, gapPx) {
                    object : PopupPositionProvider {
                        // Centers the popup above the press point, or below it when there is no room above.
                        override fun calculatePosition(
                            anchorBounds: IntRect,
                            windowSize: IntSize,
                            layoutDirection: LayoutDirection,
                            popupContentSize: IntSize
                        ): IntOffset {
                            val anchorX = anchorBounds.left + pressOffset.value.x.roundToInt()
                            val anchorY = anchorBounds.top + pressOffset.value.y.roundToInt()
                            // Centers horizontally on the press point. For example, anchorX 300
                            // and a 224px-wide popup give x = 188, then x is clamped to the
                            // window. coerceAtLeast(0) keeps the upper bound from dropping below
                            // zero when the popup is wider than the window, since coerceIn throws
                            // if max is less than min.
                            val x = (anchorX - popupContentSize.width / 2)
                                .coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0))
                            // Tries to place the popup above the press point with a gap. For
                            // example, anchorY 100, height 96 and gap 16 give -12, so the popup
                            // flips below to 116.
                            var y = anchorY - popupContentSize.height - gapPx
                            if (y < 0) {
                                y = anchorY + gapPx
                            }
                            // A final clamp keeps the popup inside the window vertically, even
                            // after it flips below.
                            y = y.coerceIn(0, (windowSize.height - popupContentSize.height).coerceAtLeast(0))
                            return IntOffset(x, y)
                        }
                    }
                }
                // A focusable popup lets outside taps and back presses reach onDismissRequest,
                // which clears the flag and removes the popup.
                Popup(
                    popupPositionProvider = popupPositionProvider,
                    onDismissRequest = { showCopyPopup.value = false },
                    properties = PopupProperties(focusable = true)
                ) {
                    // The popup is hidden before the copy callback runs, so it closes even when
                    // the copy itself does nothing visible.
                    CopyPopupContent(
                        onClick = {
                            showCopyPopup.value = false
                            onCopyClick()
                        }
                    )
                }
            }
        }

        // The action row shows only under an assistant message that is the last in the list, and
        // only when its renderer opts in.
        if (!isUser && renderer.showAssistantActions && isLastMessage) {
            Row(
                modifier = Modifier.padding(start = 4.dp, top = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                MessageActionIcon(
                    iconResId = R.mipmap.icon_agent_copy_gray,
                    contentDescription = "复制",
                    onClick = onCopyClick
                )
            }
        }
    }
}

@Composable
private fun CopyPopupContent(onClick: () -> Unit) {
    // The fixed 112 by 48 dp size is the popupContentSize that the position provider centers and
    // clamps.
    Surface(
        modifier = Modifier.size(112.dp, 48.dp),
        shape = RoundedCornerShape(8.dp),
        color = Color.White,
        tonalElevation = 0.dp,
        shadowElevation = 8.dp
    ) {
        // The click handler sits on the Row, so tapping the icon or the label both trigger the
        // copy.
        Row(
            modifier = Modifier.clickable(onClick = onClick),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(id = R.mipmap.icon_agent_copy_black),
                contentDescription = "复制",
                modifier = Modifier.size(20.dp)
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(text = "复制", color = Color(0xFF111827), fontSize = 16.sp)
        }
    }
}

@Composable
private fun MessageActionIcon(
    @DrawableRes iconResId: Int,
    contentDescription: String,
    onClick: () -> Unit
) {
    // The 32dp clickable box gives the 20dp icon a larger touch area, with the icon centered in
    // it.
    Box(
        modifier = Modifier
            .size(32.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(id = iconResId),
            contentDescription = contentDescription,
            modifier = Modifier.size(20.dp)
        )
    }
}
