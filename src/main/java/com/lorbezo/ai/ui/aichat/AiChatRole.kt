package com.lorbezo.ai.ui.aichat

/**
 * Sender of a chat message; only user and assistant roles exist.
 */
enum class AiChatRole {
    USER,
    ASSISTANT
}
