/*
 * Builds the text of a streamed reply from message deltas and completed messages. Each message id
 * gets one slot, kept in first-seen order. A slot's completed content replaces its deltas. text()
 * joins the slots in that order, and isEmpty() is true when every slot is empty.
 */
package com.lorbezo.ai.ui.aichat

internal class AiChatStreamAccumulator {

    private val ordered = mutableListOf<String>()
    private val deltas = mutableMapOf<String, StringBuilder>()
    private val completed = mutableMapOf<String, String>()

    fun appendDelta(messageId: String?, content: String) {
        val key = keyOf(messageId)
        // Deltas that arrive after a message is complete are dropped, so the final text is not
        // doubled.
        if (completed.containsKey(key)) return
        ensure(key).append(content)
    }

    fun setCompleted(messageId: String?, content: String) {
        val key = keyOf(messageId)
        // Registers the key even when no delta came first, so a message that only completes still
        // takes its place in the order.
        ensure(key)
        completed[key] = content
    }

    fun text(): String = buildString {
        ordered.forEach { key ->
            append(completed[key] ?: deltas[key]?.toString().orEmpty())
        }
    }

    fun isEmpty(): Boolean = ordered.none { key ->
        (completed[key] ?: deltas[key]?.toString().orEmpty()).isNotEmpty()
    }

    // Messages without a usable id share one default slot.
    private fun keyOf(messageId: String?): String {
        val normalized = messageId?.takeIf { it.isNotBlank() } ?: DEFAULT_KEY
        return normalized
    }

    private fun ensure(key: String): StringBuilder {
        return deltas.getOrPut(key) {
            // Runs only for a new key, so ordered lists each key once, at its first appearance.
            ordered += key
            StringBuilder()
        }
    }

    companion object {
        private const val DEFAULT_KEY = "__default__"
    }
}
