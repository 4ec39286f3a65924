package com.lorbezo.ai.ui.aichat

import com.lorbezo.ai.ui.aichat.storage.AiChatSessionEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class OpenSessionMessagesCollector(
    private val viewModel: AiChatViewModel,
    private val session: AiChatSessionEntity
) : FlowCollector<List<AiChatMessage>> {
    override suspend fun emit(messages: List<AiChatMessage>) {
        // The total is re-queried on every emission so hasMoreHistory compares the loaded window
        // against the current stored count.
        val totalMessages = viewModel.chatRepository.getMessageCount(session.sessionId)
        viewModel._uiState.update {
            // Any emission clears isSending.
            it.copy(
                title = session.title,
                subtitle = session.subtitle,
                messages = messages,
                isSending = false,
                hasMoreHistory = messages.size < totalMessages
            )
        }
    }
}
