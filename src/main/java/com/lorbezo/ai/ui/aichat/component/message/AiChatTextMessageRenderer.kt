/*
 * Renders text content as padded plain text through AiChatTextMessage, registers for
 * AiChatContent.Text, and keeps the default of showing assistant actions.
 */
package com.lorbezo.ai.ui.aichat.component.message

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorbezo.ai.ui.aichat.AiChatContent
import kotlin.reflect.KClass

internal object AiChatTextMessageRenderer : AiChatMessageRenderer {
    override val contentClass: KClass<AiChatContent.Text> = AiChatContent.Text::class

    @Composable
    override fun Render(
        content: AiChatContent,
        context: AiChatMessageRenderContext,
        modifier: Modifier,
    ) {
        // Render receives the base content type, so any other content draws nothing here instead
        // of failing a cast.
        if (content !is AiChatContent.Text) return
        AiChatTextMessage(
            text = content.text,
            textColor = context.textColor,
            modifier = modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        )
    }
}
