/*
 * Turns a stream of CozeStreamChunk values into AiChatStreamEvent values and hands each one to the
 * wrapped collector. Text chunks become message deltas, reasoning chunks become reasoning deltas,
 * and completed-text chunks become a message completion carrying the full content. Any other chunk
 * type is dropped and nothing is emitted for it.
 */
package com.lorbezo.ai.ui.aichat.storage

import com.lorbezo.ai.service.cozeagent.CozeStreamChunk
import com.lorbezo.ai.ui.aichat.AiChatStreamEvent
import kotlinx.coroutines.flow.FlowCollector

internal class CozeChunkCollector(
    private val collector: FlowCollector<AiChatStreamEvent>
) : FlowCollector<CozeStreamChunk> {
    override suspend fun emit(value: CozeStreamChunk) {
        // Each branch passes the chunk's messageId through unchanged.
        when (value) {
            is CozeStreamChunk.Text -> {
                collector.emit(
                    AiChatStreamEvent.MessageDelta(
                        content = value.delta,
                        messageId = value.messageId
                    )
                )
            }
            is CozeStreamChunk.Reasoning -> {
                collector.emit(
                    AiChatStreamEvent.ReasoningDelta(
                        content = value.delta,
                        messageId = value.messageId
                    )
                )
            }
            is CozeStreamChunk.TextCompleted -> {
                collector.emit(
                    AiChatStreamEvent.MessageCompleted(
                        content = value.content,
                        messageId = value.messageId
                    )
                )
            }
            else -> { }
        }
    }
}
