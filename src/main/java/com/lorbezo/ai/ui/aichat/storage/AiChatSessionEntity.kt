/*
 * Defines one Room row per chat session in the ai_chat_sessions table, keyed by sessionId.
 */
package com.lorbezo.ai.ui.aichat.storage

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "ai_chat_sessions")
data class AiChatSessionEntity(
    @PrimaryKey val sessionId: String,
    val userId: String,
    val botId: String,
    val title: String,
    val subtitle: String,
    @ColumnInfo(name = "conversationId") val cozeConversationId: String? = null,
    val createdAt: Long,
    val updatedAt: Long
)
