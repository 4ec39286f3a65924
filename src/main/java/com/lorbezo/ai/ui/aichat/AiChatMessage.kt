/*
 * Immutable chat message record. Unless given, each instance gets a fresh random UUID as its id
 * and the current wall-clock time as createdAt.
 */
package com.lorbezo.ai.ui.aichat

import java.util.UUID

data class AiChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val role: AiChatRole,
    val content: AiChatContent,
    val isStreaming: Boolean = false,
    val isThinking: Boolean = false,
    val sendFailureMessage: String? = null,
    val reasoning: String = "",
    val createdAt: Long = System.currentTimeMillis(),
)
