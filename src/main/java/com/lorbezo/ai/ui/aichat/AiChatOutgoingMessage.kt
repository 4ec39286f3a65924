/*
 * Outgoing user message: text plus any attachments, with none by default.
 */
package com.lorbezo.ai.ui.aichat

data class AiChatOutgoingMessage(
    val text: String,
    val attachments: List<AiChatOutgoingAttachment> = emptyList(),
)
