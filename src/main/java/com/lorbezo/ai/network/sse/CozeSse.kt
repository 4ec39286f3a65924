/*
 * Extracts fields from Coze SSE events. Callers take the event name from eventName, unwrap the
 * JSON with payload, and pass that payload to the extractors for conversation id, message id,
 * visible answer text, reasoning text or an error string. Each extractor accepts null. Malformed
 * JSON is caught with runCatching instead of throwing.
 */
package com.lorbezo.ai.network.sse

import org.json.JSONObject

/**
 * Coze API 专用的 SSE 数据提取工具。
 */
object CozeSse {

    // ── Coze SSE event / data field names ────────────────────────────────────

    const val EVENT_DONE = "done"
    const val EVENT_CHAT_CREATED = "conversation.chat.created"
    const val EVENT_CHAT_COMPLETED = "conversation.chat.completed"
    const val EVENT_CHAT_FAILED = "conversation.chat.failed"
    const val EVENT_MESSAGE_DELTA = "conversation.message.delta"
    const val EVENT_MESSAGE_COMPLETED = "conversation.message.completed"
    const val EVENT_AUDIO_DELTA = "conversation.audio.delta"
    const val EVENT_CHAT_IN_PROGRESS = "conversation.chat.in_progress"
    const val EVENT_CHAT_REQUIRES_ACTION = "conversation.chat.requires_action"
    const val EVENT_ERROR = "error"

    private const val ROLE_ASSISTANT = "assistant"
    private const val TYPE_ANSWER = "answer"
    private const val CONTENT_TYPE_TEXT = "text"

    /**
     * 获取 SSE 事件名。
     *
     * [type] 为空或为 `message` 时，从 data JSON 的 `event` 字段读取事件名。
     */
    fun eventName(type: String?, data: String): String {
        // When the transport type is blank or the generic "message", the name comes from the
        // data's "event" field; unparsable data yields "" instead of an exception.
        return if (type.isNullOrBlank() || type == "message") {
            runCatching { JSONObject(data).optString("event") }.getOrDefault("")
        } else {
            type
        }
    }

    /**
     * 依次读取 `message` / `chat` / `data` 子对象，都没有时返回根对象。
     */
    fun payload(data: String): JSONObject? {
        // Only the first wrapper found is used: for {"message":{...},"data":{...}} the message
        // object is returned and data is ignored.
        val root = runCatching { JSONObject(data) }.getOrNull() ?: return null
        return root.optJSONObject("message")
            ?: root.optJSONObject("chat")
            ?: root.optJSONObject("data")
            ?: root
    }

    fun conversationId(payload: JSONObject?): String? {
        if (payload == null) return null
        // The snake_case key wins and the camelCase key is the fallback; blank values count as
        // missing.
        return payload.optString("conversation_id").takeIf { it.isNotBlank() }
            ?: payload.optString("conversationId").takeIf { it.isNotBlank() }
    }

    fun messageId(payload: JSONObject?): String? {
        if (payload == null) return null
        return payload.optString("id").takeIf { it.isNotBlank() }
            ?: payload.optString("message_id").takeIf { it.isNotBlank() }
    }

    fun visibleAssistantText(payload: JSONObject?): String? {
        // Each filter below rejects only when its field is present and different, so a payload
        // with content but no role, type or content_type still passes.
        if (payload == null || !payload.has("content") || payload.isNull("content")) return null
        val role = payload.optString("role")
        if (role.isNotBlank() && role != ROLE_ASSISTANT) return null
        val type = payload.optString("type")
        if (type.isNotBlank() && type != TYPE_ANSWER) return null
        val contentType = payload.optString("content_type")
        if (contentType.isNotBlank() && contentType != CONTENT_TYPE_TEXT) return null
        // The content can be an empty string, since only its presence was checked.
        return payload.optString("content")
    }

    fun reasoningContent(payload: JSONObject?): String? {
        if (payload == null) return null
        val role = payload.optString("role")
        if (role.isNotBlank() && role != ROLE_ASSISTANT) return null
        val value = payload.optString("reasoning_content").ifBlank {
            payload.optString("reasoningContent")
        }
        return value.takeIf { it.isNotBlank() }
    }

    fun errorMessage(payload: JSONObject?, rawData: String): String {
        // Parses the raw data when no payload is given; last_error.msg takes priority over the
        // top-level fields.
        val dataObj = payload ?: runCatching { JSONObject(rawData) }.getOrNull()
        val lastError = dataObj?.optJSONObject("last_error")
        if (lastError != null) {
            val code = lastError.optInt("code", -1)
            val msg = lastError.optString("msg")
            // Example: last_error {code:4000, msg:"x"} gives "对话失败: 4000 x"; a missing code
            // defaults to -1, so the number is dropped.
            if (msg.isNotBlank()) return if (code >= 0) "对话失败: $code $msg" else "对话失败: $msg"
        }
        dataObj?.let {
            val code = it.optInt("code", -1)
            val message = it.optString("msg").ifBlank { it.optString("message") }
                .ifBlank { it.optString("content") }
            // Without a code, the bare message is returned with no prefix.
            if (message.isNotBlank()) return if (code >= 0) "对话失败: $code $message" else message
        }
        return "对话失败"
    }
}
