/*
 * Plugs image content into the message renderers. It claims AiChatContent.Image, hides assistant
 * actions, and turns the image source into a model Coil can load before delegating to
 * AiChatImageMessage.
 */
package com.lorbezo.ai.ui.aichat.component.message

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.lorbezo.ai.ui.aichat.AiChatContent
import com.lorbezo.ai.ui.aichat.AiChatImageSource

internal object AiChatImageMessageRenderer : AiChatMessageRenderer {
    override val contentClass = AiChatContent.Image::class

    override val showAssistantActions = false

    @Composable
    override fun Render(
        content: AiChatContent,
        context: AiChatMessageRenderContext,
        modifier: Modifier,
    ) {
        // Content of any other class renders nothing.
        val imageContent = content as? AiChatContent.Image ?: return
        // A drawable becomes its resource id and a URI becomes its string, both of which Coil
        // accepts as data.
        val model = when (val source = imageContent.source) {
            is AiChatImageSource.Drawable -> source.resId
            is AiChatImageSource.UriString -> source.value
        }
        AiChatImageMessage(
            model = model,
            contentDescription = imageContent.description,
            modifier = modifier,
        )
    }
}
