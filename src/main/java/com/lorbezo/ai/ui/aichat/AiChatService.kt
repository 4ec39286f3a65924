/*
 * Streams chat replies from a Coze-style backend over SSE. createConversation stores the
 * conversation and bot IDs in volatile fields, and streamChat reads them as its default arguments.
 * streamChat sends a JSON POST with shared headers, turns each SSE event into AiChatStreamEvent
 * values and pushes them into a callbackFlow. Any conversation ID found in an event payload
 * replaces the stored one, so later calls continue that conversation. getCurrentConversationId and
 * restoreConversation let callers save and reload it.
 */
package com.lorbezo.ai.ui.aichat

import android.content.pm.ApplicationInfo
import com.lorbezo.ai.MyApp
import com.lorbezo.ai.network.NetworkClient
import com.lorbezo.ai.network.SharedPrefTokenManager
import com.lorbezo.ai.network.sse.CozeSse
import com.lorbezo.ai.network.sse.OkHttpSseClient
import com.lorbezo.ai.network.sse.SseCallback
import com.lorbezo.ai.util.AppVersionUtil
import com.lorbezo.ai.util.DeviceUtil
import com.lorbezo.ai.util.MMKVUtils
import java.io.IOException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class AiChatService(
    private val api: AiChatApi = NetworkClient.createService(AiChatApi::class.java),
    private val okHttpClient: OkHttpClient = OkHttpSseClient.defaultClient(),
    private val sseClient: OkHttpSseClient = OkHttpSseClient(okHttpClient)
) {
    @Volatile
    private var conversationId: String? = null

    @Volatile
    private var botId: String? = null

    // 创建会话失败时优先抛出后端提示，成功后记录会话 ID 和 bot ID。
    suspend fun createConversation(): AiChatConversation {
        // A non-zero code is a backend failure. Its msg becomes the exception text, or a fixed
        // message when msg is blank.
        val response = api.createConversation()
        if (response.code != 0) {
            throw IOException(response.msg.ifBlank { "创建会话失败" })
        }
        // A success code with null data still fails, so neither stored ID is touched.
        val data = response.data ?: throw IOException("创建会话响应数据为空")
        conversationId = data.conversationId
        botId = data.botId
        return data
    }

    // 将 Coze SSE 事件映射为 AiChatStreamEvent；推理内容和可见文本分别输出。
    fun streamChat(message: AiChatOutgoingMessage, conversationId: String? = this.conversationId, botId: String? = this.botId): Flow<AiChatStreamEvent> = callbackFlow {
        val requestBody = buildStreamRequestBody(message, botId)
        val request = Request.Builder()
            .url(buildStreamUrl(conversationId))
            .headers(buildHeaders())
            .post(requestBody.toRequestBody(JSON_MEDIA_TYPE))
            .build()

        // The connection opens only once collection starts. Each callback ends the flow through
        // close, either normally or with an error.
        val call = sseClient.connect(
            request,
            object : SseCallback {
                override fun onEvent(id: String?, type: String?, data: String) {
                    // Any exception thrown while parsing an event closes the flow with that
                    // exception, so it never escapes into the SSE client.
                    runCatching {
                        val eventName = CozeSse.eventName(type, data)
                        val payload = CozeSse.payload(data)
                        // This runs for every event that carries an ID, so ConversationCreated may
                        // repeat the same ID many times.
                        CozeSse.conversationId(payload)?.let {
                            this@AiChatService.conversationId = it
                            trySend(AiChatStreamEvent.ConversationCreated(it))
                        }
                        // Event names not listed here are ignored. "done" ends the flow normally.
                        // Error events fail it with an IOException whose text comes from the
                        // payload, with the raw data also passed in.
                        when (eventName) {
                            "conversation.message.delta" -> {
                                val messageId = CozeSse.messageId(payload)
                                // A single delta can yield both kinds of text. The reasoning delta
                                // is always sent before the visible one.
                                CozeSse.reasoningContent(payload)?.let { trySend(AiChatStreamEvent.ReasoningDelta(it, messageId)) }
                                CozeSse.visibleAssistantText(payload)?.let { trySend(AiChatStreamEvent.MessageDelta(it, messageId)) }
                            }

                            "conversation.message.completed" -> {
                                // A completed event with no visible text emits nothing.
                                CozeSse.visibleAssistantText(payload)?.let {
                                    trySend(AiChatStreamEvent.MessageCompleted(it, CozeSse.messageId(payload)))
                                }
                            }

                            "done" -> close()
                            "error", "conversation.chat.failed" -> close(
                                IOException(CozeSse.errorMessage(payload, data))
                            )
                        }
                    }.onFailure { close(it) }
                }

                override fun onFailure(t: Throwable?, response: Response?) {
                    // Cancellations end the flow without an error, so collectors never see one.
                    if (isCancellation(t)) {
                        close()
                        return
                    }
                    // A non-blank error body is preferred over the exception message. For example,
                    // an empty body with t.message "timeout" gives IOException("timeout"), keeping
                    // t as the cause.
                    val body = response?.body?.string()?.takeIf { it.isNotBlank() }
                    close(IOException(body ?: t?.message ?: "流式对话请求失败", t))
                }

                // A stream that closes without a "done" event still completes normally.
                override fun onClosed() {
                    close()
                }
            }
        )

        // Keeps the producer alive until the flow closes. If the collector cancels, call.cancel()
        // aborts the HTTP stream. The UNLIMITED buffer merges into this channel, so trySend is
        // never refused for lack of capacity.
        awaitClose { call.cancel() }
    }.buffer(Channel.UNLIMITED)

    // 连接被取消或关闭属于正常结束，不作为错误抛出。
    private fun isCancellation(throwable: Throwable?): Boolean {
        // Walks the whole cause chain, matching message text case-insensitively. A wrapper
        // exception whose cause says "Socket closed" therefore counts as a cancellation.
        var current = throwable
        while (current != null) {
            val text = current.message.orEmpty()
            if (text.contains("CANCEL", ignoreCase = true) || text.contains("Canceled", ignoreCase = true) || text.contains("Socket closed", ignoreCase = true)) {
                return true
            }
            current = current.cause
        }
        return false
    }

    // 拼接流式接口地址，已有会话时带上 conversation_id。
    private fun buildStreamUrl(conversationId: String?): String {
        val base = baseUrl() + STREAM_CHAT_PATH
        // A blank ID is treated as null. Otherwise the URL gains a query, for example
        // "…/chat/stream?conversation_id=abc".
        return if (conversationId.isNullOrBlank()) {
            base
        } else {
            "$base?conversation_id=$conversationId"
        }
    }

    // 组装流式对话请求体，bot_id 为空时传空字符串。
    private fun buildStreamRequestBody(message: AiChatOutgoingMessage, botId: String?): String {
        val body = JSONObject()
        // A null or blank bot ID is sent as an empty string rather than being left out.
        body.put("bot_id", botId?.takeIf { it.isNotBlank() }.orEmpty())
        body.put("user_id", resolveUserId())
        body.put("stream", true)
        body.put("auto_save_history", true)
        body.put(
            "additional_messages",
            JSONArray().apply {
                put(buildUserMessage(message))
            }
        )
        return body.toString()
    }

    // 未保存 user_id 时使用 guest。
    private fun resolveUserId(): String {
        // The default is 0, and any value of 0 or less falls back to "guest". For example, 42 is
        // sent as "42".
        val userId = MMKVUtils.getInt("user_id", 0)
        return if (userId > 0) userId.toString() else "guest"
    }

    // 带附件时 content_type 为 object_string，content 为数组序列化后的字符串；否则为普通文本。
    private fun buildUserMessage(message: AiChatOutgoingMessage): JSONObject {
        return JSONObject().apply {
            put("role", ROLE_USER)
            put("type", TYPE_QUESTION)
            // With no attachments the text is sent as is. With attachments the content switches to
            // object_string.
            if (message.attachments.isEmpty()) {
                put("content", message.text)
                put("content_type", CONTENT_TYPE_TEXT)
            } else {
                // The array is serialized to a string, so the content is JSON text inside JSON,
                // not a nested array.
                put("content", buildObjectStringContent(message).toString())
                put("content_type", CONTENT_TYPE_OBJECT_STRING)
            }
        }
    }

    private fun buildObjectStringContent(message: AiChatOutgoingMessage): JSONArray {
        // The text item always comes first. Blank text is replaced by the default prompt, so
        // attachments never go without a question.
        val text = message.text.takeIf { it.isNotBlank() } ?: DEFAULT_ATTACHMENT_PROMPT
        return JSONArray().apply {
            put(
                JSONObject().apply {
                    put("type", OBJECT_TYPE_TEXT)
                    put("text", text)
                }
            )
            message.attachments.forEach { attachment ->
                put(
                    JSONObject().apply {
                        // This when is an expression with no else branch. Any new Kind therefore
                        // needs a branch here before the code compiles.
                        val type = when (attachment.kind) {
                            AiChatOutgoingAttachment.Kind.IMAGE -> OBJECT_TYPE_IMAGE
                            AiChatOutgoingAttachment.Kind.FILE -> OBJECT_TYPE_FILE
                            AiChatOutgoingAttachment.Kind.AUDIO -> OBJECT_TYPE_AUDIO
                        }
                        put("type", type)
                        put("file_url", attachment.fileUrl)
                    }
                )
            }
        }
    }

    // 统一补齐公共 Header，包含 Bearer Token 和设备版本信息。
    private fun buildHeaders(): Headers {
        val builder = Headers.Builder()
            .add("Content-Type", JSON_CONTENT_TYPE)
            .add("Accept", "text/event-stream, application/json")
            .add("tenant-id", "1")
            .add("X-App-Version", AppVersionUtil.getVersionName(MyApp.appContext))
            .add("X-App-Platform", "android")
            .add("X-Device-Brand", DeviceUtil.getDeviceBrand())
            .add("X-Device-Model", DeviceUtil.getRawDeviceModel())
            .add("X-System-Version", DeviceUtil.getSystemVersion())
        // Authorization is added only when a non-blank token exists. Otherwise the request goes
        // out without it.
        SharedPrefTokenManager.getAccessToken()?.takeIf { it.isNotBlank() }?.let {
            builder.add("Authorization", "Bearer $it")
        }
        return builder.build()
    }

    // 可调试包使用测试网关，正式包使用 agent 网关；设置了 api.base.url 时以其为准。
    private fun baseUrl(): String {
        // A set system property wins over everything and is returned unchanged.
        System.getProperty("api.base.url")?.let { return it }
        val applicationInfo = MyApp.appContext.applicationInfo
        // A missing applicationInfo counts as not debuggable, so the release gateway is used.
        val isDebuggable = applicationInfo != null && applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        return if (isDebuggable) {
            "https://api-test.example/"
        } else {
            "https://agentsse.example/"
        }
    }

    fun getCurrentConversationId(): String? = conversationId

    /**
     * Only the conversation ID is restored, and botId stays as it was. Passing null makes the next
     * default streamChat call start without conversation_id.
     */
    fun restoreConversation(conversationId: String?) {
        this.conversationId = conversationId
    }

    companion object {
        // 默认 Coze 智能体 ID。
        const val DEFAULT_BOT_ID = "YOUR_BOT_ID"

        private const val STREAM_CHAT_PATH = "app-api/promotion/coze/chat/stream"
        private const val JSON_CONTENT_TYPE = "application/json; charset=utf-8"
        private const val ROLE_USER = "user"
        private const val TYPE_QUESTION = "question"
        private const val CONTENT_TYPE_TEXT = "text"
        private const val CONTENT_TYPE_OBJECT_STRING = "object_string"
        private const val OBJECT_TYPE_TEXT = "text"
        private const val OBJECT_TYPE_IMAGE = "image"
        private const val OBJECT_TYPE_FILE = "file"
        private const val OBJECT_TYPE_AUDIO = "audio"
        private const val DEFAULT_ATTACHMENT_PROMPT = "请基于我上传的附件内容进行回答。"
        /**
         * Parsed once and shared by every request body.
         */
        private val JSON_MEDIA_TYPE = JSON_CONTENT_TYPE.toMediaType()
    }
}
