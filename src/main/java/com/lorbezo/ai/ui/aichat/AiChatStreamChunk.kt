/*
 * Holds one piece of streamed text and whether the stream is finished.
 */
package com.lorbezo.ai.ui.aichat

data class AiChatStreamChunk(
    val delta: String,
    val done: Boolean = false,
)
