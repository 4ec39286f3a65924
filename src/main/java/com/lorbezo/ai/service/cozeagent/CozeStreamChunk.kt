/*
 * Represents pieces of a streamed reply as reasoning deltas, text deltas or completed text, each
 * with an optional message id.
 */
package com.lorbezo.ai.service.cozeagent

sealed interface CozeStreamChunk {
    data class Reasoning(val delta: String, val messageId: String? = null) : CozeStreamChunk

    data class Text(val delta: String, val messageId: String? = null) : CozeStreamChunk

    data class TextCompleted(val content: String, val messageId: String? = null) : CozeStreamChunk
}
