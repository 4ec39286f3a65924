package com.lorbezo.ai.ui.aichat

/**
 * Sender of a chat message. SYSTEM rows are not counted as history when paging.
 */
enum class AiChatRole {
    USER,
    ASSISTANT,
    SYSTEM
}
