/*
 * Applies each assistant streaming event to a reasoning accumulator or a content accumulator, then
 * persists the assistant message under this collector's messageId. Delta events append text and a
 * completion event sets a segment's final content. Conversation-creation events change nothing.
 * Segments are keyed by each event's own messageId, while persistence always uses the collector's
 * fixed messageId.
 */
package com.lorbezo.ai.ui.aichat

import kotlinx.coroutines.flow.FlowCollector

internal class StartAssistantStreamCollector(
    private val contentSegments: AiChatStreamAccumulator,
    private val reasoningSegments: AiChatStreamAccumulator,
    private val viewModel: AiChatViewModel,
    private val messageId: String
) : FlowCollector<AiChatStreamEvent> {
    override suspend fun emit(event: AiChatStreamEvent) {
        when (event) {
            is AiChatStreamEvent.ConversationCreated -> Unit
            is AiChatStreamEvent.ReasoningDelta -> {
                reasoningSegments.appendDelta(event.messageId, event.content)
                viewModel.persistAssistantMessage(messageId, reasoningSegments, contentSegments, isStreaming = true)
            }
            is AiChatStreamEvent.MessageDelta -> {
                contentSegments.appendDelta(event.messageId, event.content)
                viewModel.persistAssistantMessage(messageId, reasoningSegments, contentSegments, isStreaming = true)
            }
            is AiChatStreamEvent.MessageCompleted -> {
                contentSegments.setCompleted(event.messageId, event.content)
                // Even on completion, isStreaming stays true, so this collector never marks the
                // message finished.
                viewModel.persistAssistantMessage(messageId, reasoningSegments, contentSegments, isStreaming = true)
            }
        }
    }
}
