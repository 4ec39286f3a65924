/*
 * One row per chat message, keyed by messageId and grouped by sessionId. Which nullable columns
 * are filled depends on contentType. The streaming flags, reasoning, failure text, file and image
 * fields and updatedAt are changed afterwards by the DAO's update queries.
 */
package com.lorbezo.ai.ui.aichat.storage

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "ai_chat_messages")
data class AiChatMessageEntity(
    @PrimaryKey val messageId: String,
    val sessionId: String,
    val role: String,
    val contentType: String,
    val textValue: String? = null,
    val imageUri: String? = null,
    val imageRemoteUrl: String? = null,
    val imageDescription: String? = null,
    val drawableResId: Int? = null,
    val fileDisplayName: String? = null,
    val fileMimeType: String? = null,
    val fileUri: String? = null,
    val isStreaming: Boolean = false,
    val isThinking: Boolean = false,
    val reasoning: String? = null,
    val sendFailureMessage: String? = null,
    val createdAt: Long,
    val updatedAt: Long
)
