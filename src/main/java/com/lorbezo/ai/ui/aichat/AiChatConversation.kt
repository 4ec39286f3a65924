/*
 * Holds the identifiers returned when a conversation is created through AiChatApi.
 */
package com.lorbezo.ai.ui.aichat

data class AiChatConversation(
    val conversationId: String,
    val botId: String,
    val userId: Long
)
