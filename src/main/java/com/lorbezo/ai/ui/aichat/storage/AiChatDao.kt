/*
 * Room data access for two tables: chat sessions, looked up by user and bot, and the messages
 * stored under each session. An assistant reply is written in steps: updateAssistantMessage
 * overwrites its text and flags, then finalizeStreamingMessages clears the streaming state for the
 * whole session. The UI reads a Flow of the most recent messages. The two clearAll methods are not
 * suspend functions, so they block their caller and must run off the main thread.
 */
package com.lorbezo.ai.ui.aichat.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface AiChatDao {
    /**
     * Returns null when the user has no session with this bot; LIMIT 1 caps the result at one row.
     */
    @Query("SELECT * FROM ai_chat_sessions WHERE userId = :userId AND botId = :botId LIMIT 1")
    suspend fun getSession(userId: String, botId: String): AiChatSessionEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSession(session: AiChatSessionEntity)

    @Query("DELETE FROM ai_chat_sessions")
    fun clearAllSessions()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessage(message: AiChatMessageEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessages(messages: List<AiChatMessageEntity>)

    /**
     * The inner query keeps the newest `limit` rows, and the outer query puts them back in
     * oldest-first order. Example: messages at t=1..5 with limit 3 give 5,4,3, which is returned
     * as 3,4,5. Room re-emits the list whenever the table changes.
     */
    @Query(
        """
        SELECT * FROM (
            SELECT * FROM ai_chat_messages
            WHERE sessionId = :sessionId
            ORDER BY createdAt DESC
            LIMIT :limit
        ) ORDER BY createdAt ASC
        """
    )
    fun observeRecentMessages(sessionId: String, limit: Int): Flow<List<AiChatMessageEntity>>

    /**
     * Counts only rows whose role is 'user', so assistant replies are not included.
     */
    @Query(
        """
        SELECT COUNT(*)
        FROM ai_chat_messages
        WHERE sessionId = :sessionId AND role = 'user'
        """
    )
    suspend fun getMessageCount(sessionId: String): Int

    @Query("DELETE FROM ai_chat_messages")
    fun clearAllMessages()

    /**
     * Replaces the text, reasoning, both flags and updatedAt of one message. An unknown messageId
     * matches no row and changes nothing.
     */
    @Query(
        """
        UPDATE ai_chat_messages
        SET textValue = :textValue,
            reasoning = :reasoning,
            isStreaming = :isStreaming,
            isThinking = :isThinking,
            updatedAt = :updatedAt
        WHERE messageId = :messageId
        """
    )
    suspend fun updateAssistantMessage(
        messageId: String,
        textValue: String?,
        reasoning: String?,
        isStreaming: Boolean,
        isThinking: Boolean,
        updatedAt: Long,
    )

    /**
     * Clears the flags on every message still marked as streaming in the session. It also turns
     * 'assistant_thinking' into 'assistant_text' and leaves all other content types unchanged.
     */
    @Query(
        """
        UPDATE ai_chat_messages
        SET isStreaming = 0,
            isThinking = 0,
            contentType = CASE
                WHEN contentType = 'assistant_thinking' THEN 'assistant_text'
                ELSE contentType
            END,
            updatedAt = :updatedAt
        WHERE sessionId = :sessionId AND isStreaming = 1
        """
    )
    suspend fun finalizeStreamingMessages(sessionId: String, updatedAt: Long)

    @Query(
        """
        UPDATE ai_chat_messages
        SET sendFailureMessage = :sendFailureMessage, updatedAt = :updatedAt
        WHERE messageId = :messageId
        """
    )
    suspend fun updateSendFailureMessage(messageId: String, sendFailureMessage: String?, updatedAt: Long)

    @Query(
        """
        UPDATE ai_chat_messages
        SET fileUri = :fileUri, updatedAt = :updatedAt
        WHERE messageId = :messageId
        """
    )
    suspend fun updateMessageFileUri(messageId: String, fileUri: String?, updatedAt: Long)

    @Query(
        """
        UPDATE ai_chat_messages
        SET imageRemoteUrl = :remoteUrl, updatedAt = :updatedAt
        WHERE messageId = :messageId
        """
    )
    suspend fun updateMessageImageRemoteUrl(messageId: String, remoteUrl: String?, updatedAt: Long)

    @Query(
        """
        UPDATE ai_chat_messages
        SET
            imageRemoteUrl = CASE
                WHEN contentType LIKE 'image%'
                    AND (fileUri IS NULL OR fileUri = '')
                    AND imageUri IS NOT NULL
                    AND imageUri <> ''
                    AND (
                        instr(imageUri, 'http://') = 1
                        OR instr(imageUri, 'https://') = 1
                    )
                THEN imageUri
                ELSE imageRemoteUrl
            END,
            updatedAt = :updatedAt
        WHERE sessionId = :sessionId
        """
    )
    suspend fun promoteImageRemoteUrls(sessionId: String, updatedAt: Long)

    /**
     * Writes to the sessions table; a null value clears the stored conversation id.
     */
    @Query(
        """
        UPDATE ai_chat_sessions
        SET conversationId = :conversationId, updatedAt = :updatedAt
        WHERE sessionId = :sessionId
        """
    )
    suspend fun updateConversationId(sessionId: String, conversationId: String?, updatedAt: Long)
}
