/*
 * Carries one message, which side sent it, its text colour and a long-press callback (a no-op by
 * default) into renderers.
 */
package com.lorbezo.ai.ui.aichat.component.message

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import com.lorbezo.ai.ui.aichat.AiChatMessage

internal data class AiChatMessageRenderContext(
    val message: AiChatMessage,
    val isUser: Boolean,
    val textColor: Color,
    val onLongPress: (Offset) -> Unit = {},
)
