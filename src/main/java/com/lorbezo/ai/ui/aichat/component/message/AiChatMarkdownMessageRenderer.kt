/*
 * Plugs markdown chat content into the message renderer contract by padding it and choosing
 * between a generating indicator and the markdown text view. A streaming message with blank
 * markdown gets the indicator; any other case draws the text. Long presses are shifted from
 * text-view coordinates into the padded container's coordinates before reaching the render
 * context.
 */
package com.lorbezo.ai.ui.aichat.component.message

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.lorbezo.ai.ui.aichat.AiChatContent
import kotlin.reflect.KClass

internal object AiChatMarkdownMessageRenderer : AiChatMessageRenderer {
    override val contentClass: KClass<AiChatContent.Markdown> = AiChatContent.Markdown::class

    @Composable
    override fun Render(
        content: AiChatContent,
        context: AiChatMessageRenderContext,
        modifier: Modifier
    ) {
        // Content of any other type renders nothing.
        val markdownContent = content as? AiChatContent.Markdown ?: return
        val horizontalPadding = 16.dp
        val verticalPadding = 12.dp
        val paddedModifier = modifier.padding(horizontal = horizontalPadding, vertical = verticalPadding)
        val density = LocalDensity.current
        // The padding is converted to pixels to match the touch offsets. At density 2, 16dp
        // becomes 32px and 12dp becomes 24px, so a press at (10, 5) is reported as (42, 29).
        val paddingLeftPx = with(density) { horizontalPadding.toPx() }
        val paddingTopPx = with(density) { verticalPadding.toPx() }

        // A blank message that has finished streaming still takes the markdown path and shows the
        // empty placeholder.
        if (markdownContent.markdown.isBlank() && context.message.isStreaming) {
            AiChatGeneratingMessage(context.textColor, paddedModifier)
        } else {
            AiChatMarkdownMessage(
                markdown = markdownContent.markdown,
                textColor = context.textColor,
                modifier = paddedModifier,
                placeholder = "",
                onLongClick = { longClickOffset ->
                    // Shift the text view position by the padding so it is relative to the message bubble.
                    context.onLongPress(
                        Offset(longClickOffset.x + paddingLeftPx, longClickOffset.y + paddingTopPx)
                    )
                }
            )
        }
    }
}
