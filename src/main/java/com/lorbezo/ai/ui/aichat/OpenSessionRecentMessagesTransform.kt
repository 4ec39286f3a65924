/*
 * Turns each emitted limit into the session's most recent messages, limited to that many, and
 * forwards every list the repository flow produces for it.
 */
package com.lorbezo.ai.ui.aichat

import com.lorbezo.ai.ui.aichat.storage.AiChatSessionEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

private class OpenSessionRecentMessagesTransform(
    private val viewModel: AiChatViewModel,
    private val session: AiChatSessionEntity
) : suspend (FlowCollector<List<AiChatMessage>>, Int) -> Unit {
    override suspend fun invoke(collector: FlowCollector<List<AiChatMessage>>, value: Int) {
        val recentMessagesFlow = viewModel.chatRepository.observeRecentMessages(
            sessionId = session.sessionId,
            limit = value
        )
        // emitAll forwards every list from the repository flow and returns only when that flow
        // completes.
        collector.emitAll(recentMessagesFlow)
    }
}
