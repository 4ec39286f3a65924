/*
 * Defines the contract for drawing one kind of chat content, keyed by its class, with assistant
 * actions shown unless a renderer overrides the flag.
 */
package com.lorbezo.ai.ui.aichat.component.message

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.lorbezo.ai.ui.aichat.AiChatContent
import kotlin.reflect.KClass

internal interface AiChatMessageRenderer {
    val contentClass: KClass<out AiChatContent>
    val showAssistantActions: Boolean
        get() = true

    @Composable
    fun Render(
        content: AiChatContent,
        context: AiChatMessageRenderContext,
        modifier: Modifier,
    )
}
