/*
 * Picks a renderer for chat content by its exact runtime class, falling back to the unsupported
 * renderer when nothing matches.
 */
package com.lorbezo.ai.ui.aichat.component.message

import com.lorbezo.ai.ui.aichat.AiChatContent
import kotlin.reflect.KClass

internal object AiChatMessageRendererRegistry {
    /**
     * If two renderers declare the same class, associateBy keeps the later one.
     */
    private val renderers: Map<KClass<out AiChatContent>, AiChatMessageRenderer> =
        listOf(
            AiChatTextMessageRenderer,
            AiChatMarkdownMessageRenderer,
            AiChatImageMessageRenderer,
            AiChatFileMessageRenderer,
        ).associateBy { it.contentClass }

    fun resolve(content: AiChatContent): AiChatMessageRenderer =
        renderers[content::class] ?: AiChatUnsupportedMessageRenderer
}
