/*
 * Wraps a chat-agent HTTP API: it creates conversations, uploads local attachments, builds user
 * messages and streams assistant replies as a Flow of chunks. makeUserMessage turns text and
 * attachments into one message, uploading every non-URL attachment first through uploadFile.
 * streamReply then gets a conversation id lazily through ensureConversationId and forwards the SSE
 * events parsed in streamChat. The shared state is the conversation id: createConversation sets
 * it, SSE events carrying an id overwrite it, resetConversation clears it and restoreConversation
 * replaces it. One-shot JSON calls and uploads bridge OkHttp callbacks into suspend functions and
 * cancel the HTTP call when the coroutine is cancelled.
 */
package com.lorbezo.ai.service.cozeagent

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import com.lorbezo.ai.network.sse.CozeSse
import com.lorbezo.ai.network.sse.OkHttpSseClient
import com.lorbezo.ai.network.sse.SseCallback
import com.lorbezo.ai.util.MMKVUtils
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSink
import okio.source
import org.json.JSONArray
import org.json.JSONObject

/**
 * By default the SSE client is built from the same OkHttpClient that serves the JSON requests and
 * uploads.
 */
class CozeAgentService(
    private val context: Context,
    val configuration: CozeAgentConfiguration = defaultConfiguration(),
    private val okHttpClient: OkHttpClient = OkHttpSseClient.defaultClient(),
    private val sseClient: OkHttpSseClient = OkHttpSseClient(okHttpClient)
) {
    /**
     * Lets concurrent first calls to streamReply create at most one conversation while no id is
     * stored.
     */
    private val conversationMutex = Mutex()

    /**
     * Written from OkHttp callback threads and read from coroutines. Volatile gives visibility but
     * not an atomic check-then-create, which is why ensureConversationId checks again under the
     * mutex.
     */
    @Volatile
    private var conversationId: String? = null

    val currentConversationId: String?
        get() = conversationId

    /**
     * Blank names and empty message or metadata collections are left out of the body, so name "  "
     * sends no "name" key. On success the new id replaces any stored conversation id.
     */
    suspend fun createConversation(
        name: String? = null,
        messages: List<CozeMessage>? = null,
        metaData: Map<String, String>? = null
    ): CozeConversation {
        val body = JSONObject().apply {
            put("bot_id", configuration.botId)
            name?.takeIf { it.isNotBlank() }?.let { put("name", it) }
            messages?.takeIf { it.isNotEmpty() }?.let {
                put("messages", JSONArray().apply {
                    it.forEach { message ->
                        put(message.toJson())
                    }
                })
            }
            metaData?.takeIf { it.isNotEmpty() }?.let {
                put("meta_data", JSONObject(it))
            }
            put("connector_id", configuration.connectorId)
        }

        return executeJsonRequest(
            path = "/v1/conversation/create",
            body = body.toString()
        ) { data ->
            CozeConversation(
                id = data.getString("id"),
                name = data.optString("name").ifBlank { null }
            )
        }.also { conversation ->
            conversationId = conversation.id
        }
    }

    /**
     * http and https attachments are sent by URL in buildAttachmentContent, so only other schemes
     * reach the upload. A URI with no scheme fails both checks and is uploaded.
     */
    suspend fun uploadFile(attachment: CozeAttachment): CozeUploadedFile {
        val uri = attachment.uri()
        if (uri.scheme.equals("http", ignoreCase = true) || uri.scheme.equals("https", ignoreCase = true)) {
            throw IllegalArgumentException("Public URL does not need upload: ${attachment.uriString}")
        }

        return executeMultipartUpload(uri, attachment)
    }

    suspend fun makeUserMessage(
        text: String,
        attachments: List<CozeAttachment>
    ): CozeMessage {
        val trimmedText = text.trim()
        if (attachments.isEmpty()) {
            return CozeMessage(
                role = ROLE_USER,
                content = trimmedText,
                contentType = CONTENT_TYPE_TEXT,
                type = TYPE_QUESTION
            )
        }

        val items = JSONArray()
        val visibleText = trimmedText.ifBlank { DEFAULT_ATTACHMENT_PROMPT }
        items.put(JSONObject().apply {
            put("type", OBJECT_TYPE_TEXT)
            put("text", visibleText)
        })
        attachments.forEach { attachment ->
            items.put(buildAttachmentContent(attachment))
        }

        return CozeMessage(
            role = ROLE_USER,
            content = items.toString(),
            contentType = CONTENT_TYPE_OBJECT_STRING,
            type = TYPE_QUESTION
        )
    }

    /**
     * The flow is cold: nothing runs until it is collected, and each collection opens a new
     * stream. flowOn moves the conversation lookup or creation, and the stream setup, onto the IO
     * dispatcher.
     */
    fun streamReply(
        messages: List<CozeMessage>,
        metaData: Map<String, String>? = null
    ): Flow<CozeStreamChunk> = flow {
        val conversationId = ensureConversationId()
        emitAll(streamChat(conversationId, messages, metaData))
    }.flowOn(Dispatchers.IO)

    private suspend fun ensureConversationId(): String {
        // Fast path: the stored id is read without taking the lock.
        conversationId?.let { return it }

        return conversationMutex.withLock {
            // Another caller may have created the conversation while this one waited for the lock.
            // createConversation stores its id, so checking again here avoids a second
            // conversation.
            conversationId?.let { return@withLock it }
            createConversation(name = "AiChat").id
        }
    }

    /**
     * Messages are sent as additional_messages with history saving on, and the conversation id
     * goes in the query string. buffer(UNLIMITED) means trySend from the SSE callback thread is
     * not refused for lack of space. trySend results are not checked, so chunks sent after the
     * channel closes are dropped.
     */
    private fun streamChat(
        conversationId: String,
        messages: List<CozeMessage>,
        metaData: Map<String, String>? = null
    ): Flow<CozeStreamChunk> = callbackFlow {
        val body = JSONObject().apply {
            put("bot_id", configuration.botId)
            put("user_id", configuration.userId)
            put("stream", true)
            put("auto_save_history", true)
            put("additional_messages", JSONArray().apply {
                messages.forEach { message ->
                    put(message.toJson())
                }
            })
            metaData?.takeIf { it.isNotEmpty() }?.let {
                put("meta_data", JSONObject(it))
            }
        }

        val request = Request.Builder()
            .url("${configuration.baseUrl}/v3/chat?conversation_id=$conversationId")
            .addHeader("Authorization", "Bearer ${configuration.apiKey}")
            .addHeader("Content-Type", JSON_CONTENT_TYPE)
            .addHeader("Accept", "text/event-stream, application/json")
            .post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()

        val source = sseClient.connect(
            request,
            object : SseCallback {
                override fun onEvent(id: String?, type: String?, data: String) {
                    val event = CozeSse.eventName(type, data)
                    val json = CozeSse.payload(data)
                    // Any event carrying a conversation id overwrites the stored id, even if it
                    // differs from the one requested, so later calls use the id the server
                    // reports.
                    CozeSse.conversationId(json)?.let { actualConversationId ->
                        this@CozeAgentService.conversationId = actualConversationId
                    }

                    // From a delta event, reasoning is sent before visible text, and either may be
                    // absent. A completed event sends the full visible text. Error events close
                    // the flow with an IOException that the collector receives. "done" ends it
                    // normally, and other event names are ignored.
                    when (event) {
                        "conversation.message.delta" -> {
                            val messageId = CozeSse.messageId(json)
                            CozeSse.reasoningContent(json)?.let { text ->
                                trySend(CozeStreamChunk.Reasoning(delta = text, messageId = messageId))
                            }
                            CozeSse.visibleAssistantText(json)?.let { text ->
                                trySend(CozeStreamChunk.Text(delta = text, messageId = messageId))
                            }
                        }

                        "conversation.message.completed" -> {
                            CozeSse.visibleAssistantText(json)?.let { text ->
                                trySend(
                                    CozeStreamChunk.TextCompleted(
                                        content = text,
                                        messageId = CozeSse.messageId(json)
                                    )
                                )
                            }
                        }

                        "error", "conversation.chat.failed" -> {
                            val message = CozeSse.errorMessage(json, data)
                            close(IOException(message))
                        }

                        "done" -> close()
                    }
                }

                override fun onFailure(t: Throwable?, response: Response?) {
                    // A non-blank response body is preferred as the error message, then the
                    // throwable's message, then a fixed text.
                    val bodyText = response?.body?.string()?.takeIf { it.isNotBlank() }
                    close(IOException(bodyText ?: t?.message ?: "Coze streaming request failed", t))
                }

                override fun onClosed() {
                    // A close without a cause ends collection normally. If an error already closed
                    // the channel, this call has no effect, and the collector still sees the
                    // earlier exception.
                    close()
                }
            }
        )

        // Keeps the producer alive until the channel closes or the collector cancels. Either way
        // the SSE source is then cancelled, so stopping collection also stops the network stream.
        awaitClose { source.cancel() }
    }.buffer(Channel.UNLIMITED)

    /**
     * Success requires HTTP 2xx, a JSON body whose "code" is 0 and a "data" object. A missing code
     * reads as -1 and fails. Any exception, including malformed JSON or a mapper getString on a
     * missing key, is delivered as the failure. Example: {"code":4000,"msg":""} fails with "Coze
     * request failed".
     */
    private suspend fun executeJsonRequest(
        path: String,
        body: String,
        mapper: (JSONObject) -> CozeConversation
    ): CozeConversation = suspendCancellableCoroutine { continuation ->
        val request = Request.Builder()
            .url("${configuration.baseUrl}$path")
            .addHeader("Authorization", "Bearer ${configuration.apiKey}")
            .addHeader("Content-Type", JSON_CONTENT_TYPE)
            .post(body.toRequestBody(JSON_MEDIA_TYPE))
            .build()

        val call = okHttpClient.newCall(request)
        // Registered before enqueueing, so a cancellation that arrives while the request is in
        // flight also cancels the HTTP call.
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // The callback is not forwarded to a continuation that was already cancelled.
                if (!continuation.isCancelled) {
                    continuation.resumeWithException(e)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path, including thrown errors.
                response.use {
                    try {
                        if (!response.isSuccessful) {
                            throw IOException("Coze request failed: HTTP ${response.code}")
                        }

                        val responseBody = response.body?.string().orEmpty()
                        val json = JSONObject(responseBody)
                        val code = json.optInt("code", -1)
                        if (code != 0) {
                            throw IOException(json.optString("msg").ifBlank { "Coze request failed" })
                        }

                        val data = json.optJSONObject("data")
                            ?: throw IOException("Coze response missing data")
                        continuation.resume(mapper(data))
                    } catch (throwable: Throwable) {
                        if (!continuation.isCancelled) {
                            continuation.resumeWithException(throwable)
                        }
                    }
                }
            }
        })
    }

    /**
     * Display name falls back from the attachment's own value, to the resolver or file path, to a
     * timestamped name. MIME type falls back from the attachment, to the resolver type, to the
     * extension, to octet-stream. Both lookups run on the calling thread before the call is
     * enqueued.
     */
    private suspend fun executeMultipartUpload(
        uri: Uri,
        attachment: CozeAttachment
    ): CozeUploadedFile = suspendCancellableCoroutine { continuation ->
        val displayName = attachment.displayName
            ?: queryDisplayName(uri)
            ?: "attachment_${System.currentTimeMillis()}"
        val mimeType = attachment.mimeType ?: resolveMimeType(uri, displayName)
        val requestBody = contentUriRequestBody(uri, mimeType)

        val multipartBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", displayName, requestBody)
            .build()

        val request = Request.Builder()
            .url("${configuration.baseUrl}/v1/files/upload")
            .addHeader("Authorization", "Bearer ${configuration.apiKey}")
            .post(multipartBody)
            .build()

        val call = okHttpClient.newCall(request)
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (!continuation.isCancelled) {
                    continuation.resumeWithException(e)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    try {
                        if (!response.isSuccessful) {
                            throw IOException("Coze upload failed: HTTP ${response.code}")
                        }

                        val json = JSONObject(response.body?.string().orEmpty())
                        val code = json.optInt("code", -1)
                        if (code != 0) {
                            throw IOException(json.optString("msg").ifBlank { "Coze upload failed" })
                        }

                        val data = json.optJSONObject("data")
                            ?: throw IOException("Coze upload response missing data")
                        continuation.resume(
                            CozeUploadedFile(
                                id = data.optString("id").ifBlank { data.getString("file_id") },
                                fileName = data.optString("file_name").ifBlank { null },
                                bytes = data.optLong("bytes").takeIf { it > 0 },
                                createdAt = data.optLong("created_at").takeIf { it > 0 }
                            )
                        )
                    } catch (throwable: Throwable) {
                        if (!continuation.isCancelled) {
                            continuation.resumeWithException(throwable)
                        }
                    }
                }
            }
        })
    }

    /**
     * The attachment kind picks the object type. URL attachments keep their original string as
     * file_url, while every other attachment is uploaded and referred to by the returned file id.
     */
    private suspend fun buildAttachmentContent(attachment: CozeAttachment): JSONObject {
        val uri = attachment.uri()
        val objectType = when (attachment.kind) {
            CozeAttachment.Kind.IMAGE -> OBJECT_TYPE_IMAGE
            CozeAttachment.Kind.FILE -> OBJECT_TYPE_FILE
            CozeAttachment.Kind.AUDIO -> OBJECT_TYPE_AUDIO
        }

        return JSONObject().apply {
            put("type", objectType)
            if (uri.scheme.equals("http", ignoreCase = true) || uri.scheme.equals("https", ignoreCase = true)) {
                put("file_url", attachment.uriString)
            } else {
                val uploadedFile = uploadFile(attachment)
                put("file_id", uploadedFile.id)
            }
        }
    }

    /**
     * file: URIs take the last path segment without asking the resolver. Other URIs return null
     * when the query returns null, has no rows or lacks the display-name column.
     */
    private fun queryDisplayName(uri: Uri): String? {
        if (uri.scheme.equals(ContentResolver.SCHEME_FILE, ignoreCase = true)) {
            return uri.path?.let { File(it).name }
        }

        val projection = arrayOf(OpenableColumns.DISPLAY_NAME)
        return context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
            if (!cursor.moveToFirst()) return@use null
            val columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (columnIndex == -1) null else cursor.getString(columnIndex)
        }
    }

    /**
     * The resolver's type wins when it is not blank. Otherwise the extension of the display name
     * is lowercased before lookup, so "PDF" and "pdf" resolve alike. If nothing maps, the result
     * is octet-stream.
     */
    private fun resolveMimeType(uri: Uri, displayName: String): String {
        return context.contentResolver.getType(uri)?.takeIf { it.isNotBlank() }
            ?: MimeTypeMap.getFileExtensionFromUrl(displayName)
                ?.lowercase()
                ?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) }
            ?: "application/octet-stream"
    }

    /**
     * Streams the content from the resolver instead of reading it all into memory first.
     */
    private fun contentUriRequestBody(uri: Uri, mimeType: String): RequestBody {
        return object : RequestBody() {
            override fun contentType(): MediaType = mimeType.toMediaType()

            override fun contentLength(): Long {
                // Opens a descriptor on each call. -1 reports an unknown length when no descriptor
                // is available.
                return context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { descriptor ->
                    descriptor.length
                } ?: -1L
            }

            override fun writeTo(sink: BufferedSink) {
                // The input is reopened on every writeTo, so a repeated write sends the content
                // again from the start. Throws when the resolver cannot open the URI.
                context.contentResolver.openInputStream(uri)?.use { input ->
                    sink.writeAll(input.source())
                } ?: throw IOException("Unable to open attachment: $uri")
            }
        }
    }

    private fun CozeAttachment.uri(): Uri = Uri.parse(uriString)

    /**
     * The next streamReply creates a fresh conversation. This write does not take the mutex.
     */
    fun resetConversation() {
        conversationId = null
    }

    /**
     * null acts like resetConversation. A non-null id is stored as given, without any check.
     */
    fun restoreConversation(conversationId: String?) {
        this.conversationId = conversationId
    }

    /**
     * type is omitted when blank and meta_data when empty.
     */
    private fun CozeMessage.toJson(): JSONObject = JSONObject().apply {
        put("role", role)
        put("content", content)
        put("content_type", contentType)
        type?.takeIf { it.isNotBlank() }?.let { put("type", it) }
        metaData?.takeIf { it.isNotEmpty() }?.let { put("meta_data", JSONObject(it)) }
    }

    companion object {
        private const val ROLE_USER = "user"
        private const val CONTENT_TYPE_TEXT = "text"
        private const val CONTENT_TYPE_OBJECT_STRING = "object_string"
        private const val OBJECT_TYPE_TEXT = "text"
        private const val OBJECT_TYPE_IMAGE = "image"
        private const val OBJECT_TYPE_FILE = "file"
        private const val OBJECT_TYPE_AUDIO = "audio"
        private const val TYPE_QUESTION = "question"
        /**
         * Sent as the text item when the user typed only whitespace but attached files.
         */
        private const val DEFAULT_ATTACHMENT_PROMPT = "请基于我上传的附件内容进行回答。"
        private const val JSON_CONTENT_TYPE = "application/json; charset=utf-8"
        private val JSON_MEDIA_TYPE = JSON_CONTENT_TYPE.toMediaType()
        /**
         * Storage key under which the generated user id is kept, so later configurations reuse it.
         */
        private const val COZE_USER_ID_KEY = "coze_agent_user_id"

        /**
         * The user id is resolved each time this is called, and the stored value keeps it stable.
         */
        fun defaultConfiguration(): CozeAgentConfiguration {
            return CozeAgentConfiguration(
                apiKey = "YOUR_COZE_API_KEY",
                botId = "YOUR_COZE_BOT_ID",
                userId = resolveUserId()
            )
        }

        /**
         * A stored id always wins, so it does not change when the local "user_id" changes later.
         * Otherwise a positive local id gives a fixed form, e.g. 42 becomes "newdo_coze_42", and
         * anything else gets a random guest UUID. The result is stored either way.
         */
        private fun resolveUserId(): String {
            val cached = MMKVUtils.getString(COZE_USER_ID_KEY)
            if (!cached.isNullOrBlank()) {
                return cached
            }

            val localUserId = MMKVUtils.getInt("user_id", 0)
            val userId = if (localUserId > 0) {
                "newdo_coze_$localUserId"
            } else {
                "newdo_coze_guest_${UUID.randomUUID()}"
            }

            MMKVUtils.put(COZE_USER_ID_KEY, userId)
            return userId
        }
    }
}
