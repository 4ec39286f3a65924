/*
 * Events a chat stream can emit: a new conversation id, reply and reasoning text deltas, and a
 * completed message. Message events carry an optional id, so text from different messages can be
 * told apart.
 */
package com.lorbezo.ai.ui.aichat

sealed interface AiChatStreamEvent {
    data class ConversationCreated(
        val conversationId: String,
    ) : AiChatStreamEvent

    data class MessageDelta(
        val content: String,
        val messageId: String? = null,
    ) : AiChatStreamEvent

    data class MessageCompleted(
        val content: String,
        val messageId: String? = null,
    ) : AiChatStreamEvent

    data class ReasoningDelta(
        val content: String,
        val messageId: String? = null,
    ) : AiChatStreamEvent
}
