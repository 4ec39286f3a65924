/*
 * Turns a flow of stored message entity lists into lists of UI messages, mapping each whole list
 * through the repository's toUiModel extension.
 */
package com.lorbezo.ai.ui.aichat.storage

import com.lorbezo.ai.ui.aichat.AiChatMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RecentMessagesFlow(
    private val upstream: Flow<List<AiChatMessageEntity>>,
    private val repository: AiChatRepository
) : Flow<List<AiChatMessage>> {
    override suspend fun collect(collector: FlowCollector<List<AiChatMessage>>) {
        upstream.collect { entities ->
            val messages = entities.map { with(repository) { it.toUiModel() } }
            collector.emit(messages)
        }
    }
}
