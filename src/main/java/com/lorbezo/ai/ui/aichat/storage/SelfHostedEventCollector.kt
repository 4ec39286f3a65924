/*
 * Passes self-hosted stream events on unchanged, but when a ConversationCreated event arrives it
 * first stores its conversation id on the session.
 */
package com.lorbezo.ai.ui.aichat.storage

import com.lorbezo.ai.ui.aichat.AiChatStreamEvent
import kotlinx.coroutines.flow.FlowCollector

internal class SelfHostedEventCollector(
    private val repository: AiChatRepository,
    private val sessionId: String,
    private val collector: FlowCollector<AiChatStreamEvent>
) : FlowCollector<AiChatStreamEvent> {
    override suspend fun emit(value: AiChatStreamEvent) {
        if (value is AiChatStreamEvent.ConversationCreated) {
            // Runs before forwarding, so the update comes before downstream receives this event.
            repository.updateConversationId(sessionId, value.conversationId)
        }
        collector.emit(value)
    }
}
