package com.lorbezo.ai.ui.aichat.storage

/**
 * Only cozeConversationId has a default (null); every other field must be supplied.
 */
data class AiChatSessionEntity(
    val sessionId: String,
    val userId: String,
    val botId: String,
    val title: String,
    val subtitle: String,
    val cozeConversationId: String? = null,
    val createdAt: Long,
    val updatedAt: Long
)
