/*
 * Serves as the registry's fallback for content with no matching renderer, showing a fixed notice
 * with text-message padding and hiding assistant actions.
 */
package com.lorbezo.ai.ui.aichat.component.message

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorbezo.ai.ui.aichat.AiChatContent
import kotlin.reflect.KClass

internal object AiChatUnsupportedMessageRenderer : AiChatMessageRenderer {
    override val contentClass: KClass<AiChatContent> = AiChatContent::class
    override val showAssistantActions: Boolean = false

    @Composable
    override fun Render(
        content: AiChatContent,
        context: AiChatMessageRenderContext,
        modifier: Modifier,
    ) {
        // Ignores the content itself and always shows the same notice string in the message's text
        // colour.
        AiChatTextMessage(
            text = "暂不支持的消息类型",
            textColor = context.textColor,
            modifier = modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        )
    }
}
