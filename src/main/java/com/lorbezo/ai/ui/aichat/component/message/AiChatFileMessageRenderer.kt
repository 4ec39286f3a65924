/*
 * Draws a file attachment: generic content is narrowed to AiChatContent.File, and its name, a
 * label from fileTypeLabel and the context's text color go to AiChatFileMessage.
 */
package com.lorbezo.ai.ui.aichat.component.message

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.lorbezo.ai.ui.aichat.AiChatContent

import kotlin.reflect.KClass

internal object AiChatFileMessageRenderer : AiChatMessageRenderer {
    override val contentClass: KClass<AiChatContent.File> = AiChatContent.File::class
    override val showAssistantActions: Boolean = false

    @Composable
    override fun Render(
        content: AiChatContent,
        context: AiChatMessageRenderContext,
        modifier: Modifier
    ) {
        // Content of any other type draws nothing and returns early.
        val file = content as? AiChatContent.File ?: return
        AiChatFileMessage(
            displayName = file.displayName,
            fileTypeLabel = fileTypeLabel(file.displayName, file.mimeType),
            textColor = context.textColor,
            modifier = modifier
        )
    }
}
