/*
 * Persists AI chat sessions and messages through the DAO from AiChatDatabase, and streams
 * assistant replies from one of two backends chosen by AiChatServiceSettings.serviceMode:
 * AiChatService in self-hosted mode, or CozeAgentService. Sessions are keyed by user and bot.
 * Messages move between AiChatMessage UI models and AiChatMessageEntity rows through toEntity and
 * toUiModel. Before a reply is streamed, pending images and files become URLs or local URIs;
 * content URIs are usually copied into a cache folder, images compressed, and the result uploaded
 * to OSS. The remote conversation id is held both in each service's memory and in the session row,
 * so the restore, switch and stream calls keep the two in step.
 */
package com.lorbezo.ai.ui.aichat.storage

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import com.lorbezo.ai.service.cozeagent.CozeAgentService
import com.lorbezo.ai.service.cozeagent.CozeAttachment
import com.lorbezo.ai.service.cozeagent.CozeStreamChunk
import com.lorbezo.ai.ui.aichat.AiChatContent
import com.lorbezo.ai.ui.aichat.AiChatImageSource
import com.lorbezo.ai.ui.aichat.AiChatMessage
import com.lorbezo.ai.ui.aichat.AiChatMockDataFactory
import com.lorbezo.ai.ui.aichat.AiChatOutgoingAttachment
import com.lorbezo.ai.ui.aichat.AiChatOutgoingMessage
import com.lorbezo.ai.ui.aichat.AiChatPendingFile
import com.lorbezo.ai.ui.aichat.AiChatPendingImage
import com.lorbezo.ai.ui.aichat.AiChatRole
import com.lorbezo.ai.ui.aichat.AiChatService
import com.lorbezo.ai.ui.aichat.AiChatServiceMode
import com.lorbezo.ai.ui.aichat.AiChatServiceSettings
import com.lorbezo.ai.ui.aichat.AiChatStreamEvent
import com.lorbezo.ai.ui.aichat.CozeAttachmentTransferMode
import com.lorbezo.ai.util.ImageCompressManager
import com.lorbezo.ai.util.MMKVUtils
import com.lorbezo.ai.util.aliyun.OSSManager
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

/**
 * Callers may pass their own services. Otherwise defaults are built here, and the Coze service is
 * built from the application context.
 */
class AiChatRepository(
    context: Context,
    private val aiChatService: AiChatService = AiChatService(),
    cozeService: CozeAgentService? = null,
) {
    /**
     * Only the application context is kept, so no Activity reference is retained. It serves the
     * content resolver, the cache directory and image compression.
     */
    private val appContext = context.applicationContext
    private val cozeService: CozeAgentService = cozeService ?: CozeAgentService(appContext)
    /**
     * The DAO is opened from the passed context, and every persistence call below goes through it.
     */
    private val dao = AiChatDatabase.getDatabase(context).aiChatDao()

    /**
     * The content type tags are stored in each message row and matched again in toUiModel.
     * Renaming them changes how existing rows decode: any unmatched tag falls through to Markdown.
     */
    companion object {
        private const val CONTENT_TYPE_TEXT = "text"
        private const val CONTENT_TYPE_MARKDOWN = "markdown"
        private const val CONTENT_TYPE_IMAGE = "image"
        private const val CONTENT_TYPE_FILE = "file"
        // Prefix of every OSS object name built by buildOssObjectName.
        private const val OSS_AGENT_DIR = "agent/chat"
        // Subfolder of the cache dir that holds copies of content URIs. uploadAttachmentToOss
        // deletes any upload source that sits directly in this folder.
        private const val TEMP_ATTACHMENTS_DIR = "ai_chat_attachments"
        /** 图片上传 OSS 前压缩短边上限（默认 720p）。 */
        private const val IMAGE_UPLOAD_SHORT_SIDE = 720
    }

    /**
     * At most one session per user and bot is looked up. An existing row is written back only when
     * the title or subtitle changed, which also bumps updatedAt; otherwise it is returned
     * untouched.
     */
    suspend fun getOrCreateSession(
        userId: String,
        botId: String,
        title: String,
        subtitle: String,
    ): AiChatSessionEntity {
        val existing = dao.getSession(userId, botId)
        if (existing != null) {
            if (existing.title == title && existing.subtitle == subtitle) {
                return existing
            }
            val updated = existing.copy(
                title = title,
                subtitle = subtitle,
                updatedAt = System.currentTimeMillis(),
            )
            dao.insertSession(updated)
            return updated
        }

        // A new session gets a random UUID, and createdAt and updatedAt are set to the same
        // timestamp.
        val now = System.currentTimeMillis()
        val created = AiChatSessionEntity(
            sessionId = UUID.randomUUID().toString(),
            userId = userId,
            botId = botId,
            title = title,
            subtitle = subtitle,
            createdAt = now,
            updatedAt = now,
        )
        dao.insertSession(created)
        return created
    }

    /**
     * Mock initial messages are inserted only when the session has no messages at all, so repeated
     * calls seed it once.
     */
    suspend fun ensureSeedMessages(sessionId: String) {
        if (dao.getMessageCount(sessionId) > 0) return
        dao.insertMessages(AiChatMockDataFactory.createInitialMessages().map { it.toEntity(sessionId) })
    }

    /** 加载会话内滑动窗口内的最近消息，包含图片与文件。 */
    fun observeRecentMessages(sessionId: String, limit: Int): Flow<List<AiChatMessage>> {
        // Each list the DAO emits is mapped row by row to UI models. The limit is passed through
        // as the size of the window.
        return dao.observeRecentMessages(sessionId, limit).map { entities ->
            entities.map { it.toUiModel() }
        }
    }

    /** 该会话消息总数 */
    suspend fun getMessageCount(sessionId: String): Int {
        return dao.getMessageCount(sessionId)
    }

    /**
     * Each message is converted with toEntity, which stamps updatedAt with the current time.
     */
    suspend fun insertMessages(sessionId: String, messages: List<AiChatMessage>) {
        dao.insertMessages(messages.map { it.toEntity(sessionId) })
    }

    suspend fun insertMessage(sessionId: String, message: AiChatMessage) {
        dao.insertMessage(message.toEntity(sessionId))
    }

    /**
     * An empty reasoning is stored as null, matching toEntity. toUiModel turns null back into an
     * empty string.
     */
    suspend fun updateAssistantMessage(
        messageId: String,
        markdown: String,
        reasoning: String = "",
        isStreaming: Boolean,
        isThinking: Boolean = false,
    ) {
        dao.updateAssistantMessage(
            messageId = messageId,
            textValue = markdown,
            reasoning = reasoning.ifEmpty { null },
            isStreaming = isStreaming,
            isThinking = isThinking,
            updatedAt = System.currentTimeMillis(),
        )
    }

    /**
     * Every update from here to updateConversationId passes the current clock as the update
     * timestamp.
     */
    suspend fun updateMessageImageRemoteUrl(messageId: String, remoteUrl: String) {
        dao.updateMessageImageRemoteUrl(messageId, remoteUrl, System.currentTimeMillis())
    }

    suspend fun updateMessageFileUri(messageId: String, fileUri: String) {
        dao.updateMessageFileUri(messageId, fileUri, System.currentTimeMillis())
    }

    suspend fun promoteImageRemoteUrls(sessionId: String) {
        dao.promoteImageRemoteUrls(sessionId, System.currentTimeMillis())
    }

    suspend fun updateSendFailure(messageId: String, message: String) {
        dao.updateSendFailureMessage(messageId, message, System.currentTimeMillis())
    }

    suspend fun finalizeStreamingMessages(sessionId: String) {
        dao.finalizeStreamingMessages(sessionId, System.currentTimeMillis())
    }

    suspend fun updateConversationId(sessionId: String, conversationId: String?) {
        dao.updateConversationId(sessionId, conversationId, System.currentTimeMillis())
    }

    /** 按当前服务模式恢复会话关联的远端对话。 */
    fun restoreSessionConversation(conversationId: String?) {
        // Only the active backend keeps the conversation id and the other one is cleared, so an id
        // from one service is never handed to the other.
        when (AiChatServiceSettings.serviceMode) {
            AiChatServiceMode.SELF_HOSTED -> {
                aiChatService.restoreConversation(conversationId)
                cozeService.resetConversation()
            }
            AiChatServiceMode.COZE_DIRECT -> {
                aiChatService.restoreConversation(null)
                cozeService.restoreConversation(conversationId)
            }
        }
    }

    /** 确保远端 conversation 已创建并返回 conversationId。 */
    suspend fun ensureRemoteConversation(sessionId: String): String {
        // An id already held in memory is returned without touching the database. Otherwise a
        // conversation is created and its id is saved to the session row.
        aiChatService.getCurrentConversationId()?.let { return it }
        val conversation = aiChatService.createConversation()
        updateConversationId(sessionId, conversation.conversationId)
        return conversation.conversationId
    }

    /** 切换对话模式：更新设置并清空内存中的远端会话 id（正文消息保留在数据库）。 */
    suspend fun switchServiceMode(sessionId: String, mode: AiChatServiceMode) {
        // Selecting the current mode again does nothing. Otherwise both services forget their
        // conversations and the stored id is cleared, while the messages stay.
        if (AiChatServiceSettings.serviceMode == mode) return
        AiChatServiceSettings.serviceMode = mode
        aiChatService.restoreConversation(null)
        cozeService.resetConversation()
        updateConversationId(sessionId, null)
    }

    /**
     * The backend is chosen when this function is called. A mode change after that does not
     * redirect a flow that has already been returned.
     */
    fun streamAssistantReply(
        sessionId: String,
        text: String,
        images: List<AiChatPendingImage>,
        files: List<AiChatPendingFile>,
    ): Flow<AiChatStreamEvent> = when (AiChatServiceSettings.serviceMode) {
        AiChatServiceMode.SELF_HOSTED ->
            streamViaSelfHosted(sessionId, text, images, files)
        AiChatServiceMode.COZE_DIRECT ->
            streamViaCoze(sessionId, text, images, files)
    }

    private fun streamViaSelfHosted(
        sessionId: String,
        text: String,
        images: List<AiChatPendingImage>,
        files: List<AiChatPendingFile>,
    ): Flow<AiChatStreamEvent> = kotlinx.coroutines.flow.flow {
        // This must be checked before ensureRemoteConversation runs, because that call creates a
        // conversation when none is held.
        val hadConversation = !aiChatService.getCurrentConversationId().isNullOrBlank()
        val conversationId = ensureRemoteConversation(sessionId)
        val attachments = uploadOutgoingAttachments(images, files)
        val outgoing = AiChatOutgoingMessage(
            text = text,
            attachments = attachments,
        )
        // When the conversation was only just created here, null is sent instead of its id.
        // Example: on the first message no id is in memory, so one is created and saved, but
        // streamChat receives null. Any ConversationCreated event from the stream then overwrites
        // the stored id.
        val conversationIdToSend = conversationId.takeIf { hadConversation }
        val flow = aiChatService.streamChat(
            message = outgoing,
            conversationId = conversationIdToSend,
        )
        flow.collect { event ->
            // 服务端新建对话时同步保存到会话记录
            if (event is AiChatStreamEvent.ConversationCreated) {
                updateConversationId(sessionId, event.conversationId)
            }
            emit(event)
        }
    }.flowOn(Dispatchers.IO)

    private fun streamViaCoze(
        sessionId: String,
        text: String,
        images: List<AiChatPendingImage>,
        files: List<AiChatPendingFile>,
    ): Flow<AiChatStreamEvent> = kotlinx.coroutines.flow.flow {
        // The transfer mode is read when the flow is collected, so each send uses the current
        // setting.
        val transferMode = AiChatServiceSettings.cozeAttachmentTransferMode
        // Attachments are prepared before the conversation is ensured. An upload failure therefore
        // ends the flow before any conversation is created.
        val attachments = buildCozeAttachments(images, files, transferMode)
        val message = cozeService.makeUserMessage(text, attachments)
        val hadConversation = !cozeService.currentConversationId.isNullOrBlank()
        val conversationId = ensureCozeConversation(sessionId)
        // Unlike the self-hosted path, this path emits ConversationCreated itself.
        // ensureCozeConversation has already saved the id to the session row.
        if (!hadConversation) {
            emit(AiChatStreamEvent.ConversationCreated(conversationId))
        }
        // 将 Coze 流式分片转换为聊天流事件
        cozeService.streamReply(listOf(message)).collect(CozeChunkCollector(this))
    }.flowOn(Dispatchers.IO)

    /**
     * Coze counterpart of ensureRemoteConversation: it reuses the in-memory id, or else creates a
     * conversation named AiChat and saves its id.
     */
    private suspend fun ensureCozeConversation(sessionId: String): String {
        cozeService.currentConversationId?.let { return it }
        val conversation = cozeService.createConversation(name = "AiChat")
        updateConversationId(sessionId, conversation.id)
        return conversation.id
    }

    private suspend fun uploadOutgoingAttachments(
        images: List<AiChatPendingImage>,
        files: List<AiChatPendingFile>,
    ): List<AiChatOutgoingAttachment> {
        // Images come first and files second, each in input order. An item with a non-blank
        // remoteUrl skips the upload, for example one returned earlier by
        // preUploadAttachmentToOss; a blank remoteUrl counts as missing.
        val attachments = mutableListOf<AiChatOutgoingAttachment>()

        // Images pass isImage, so they are compressed before upload, and they fall back to the jpg
        // extension.
        images.forEach { image ->
            val url = image.remoteUrl?.takeIf { it.isNotBlank() }
                ?: uploadAttachmentToOss(
                    uriString = image.uriString,
                    displayName = null,
                    mimeType = null,
                    defaultExtension = "jpg",
                    isImage = true,
                )
            attachments += AiChatOutgoingAttachment(
                kind = AiChatOutgoingAttachment.Kind.IMAGE,
                fileUrl = url,
            )
        }

        // Files are never compressed and fall back to the bin extension; only their kind depends
        // on the MIME type.
        files.forEach { file ->
            val kind = if (isAudioMime(file.mimeType)) {
                AiChatOutgoingAttachment.Kind.AUDIO
            } else {
                AiChatOutgoingAttachment.Kind.FILE
            }
            val url = file.remoteUrl?.takeIf { it.isNotBlank() }
                ?: uploadAttachmentToOss(
                    uriString = file.uriString,
                    displayName = file.displayName,
                    mimeType = file.mimeType,
                    defaultExtension = "bin",
                )
            attachments += AiChatOutgoingAttachment(kind = kind, fileUrl = url)
        }

        return attachments
    }

    private suspend fun buildCozeAttachments(
        images: List<AiChatPendingImage>,
        files: List<AiChatPendingFile>,
        transferMode: CozeAttachmentTransferMode,
    ): List<CozeAttachment> {
        // Items keep the same order as in uploadOutgoingAttachments, and one transfer mode applies
        // to the whole message.
        val attachments = mutableListOf<CozeAttachment>()

        images.forEach { image ->
            attachments += makeCozeAttachment(
                kind = CozeAttachment.Kind.IMAGE,
                uriString = image.uriString,
                remoteUrl = image.remoteUrl,
                displayName = null,
                mimeType = null,
                defaultExtension = "jpg",
                transferMode = transferMode,
            )
        }

        files.forEach { file ->
            val kind = if (isAudioMime(file.mimeType)) {
                CozeAttachment.Kind.AUDIO
            } else {
                CozeAttachment.Kind.FILE
            }
            attachments += makeCozeAttachment(
                kind = kind,
                uriString = file.uriString,
                remoteUrl = file.remoteUrl,
                displayName = file.displayName,
                mimeType = file.mimeType,
                defaultExtension = "bin",
                transferMode = transferMode,
            )
        }

        return attachments
    }

    private suspend fun makeCozeAttachment(
        kind: CozeAttachment.Kind,
        uriString: String,
        remoteUrl: String?,
        displayName: String?,
        mimeType: String?,
        defaultExtension: String,
        transferMode: CozeAttachmentTransferMode,
    ): CozeAttachment {
        // OSS_URL mode yields a remote URL, either reused or uploaded now. COZE_FILE_ID mode
        // uploads nothing here: images become the file URI of a compressed copy, and other files
        // keep their original URI.
        val accessUrl = when (transferMode) {
            CozeAttachmentTransferMode.OSS_URL ->
                remoteUrl?.takeIf { it.isNotBlank() }
                    ?: uploadAttachmentToOss(
                        uriString = uriString,
                        displayName = displayName,
                        mimeType = mimeType,
                        defaultExtension = defaultExtension,
                        isImage = kind == CozeAttachment.Kind.IMAGE,
                    )
            CozeAttachmentTransferMode.COZE_FILE_ID ->
                if (kind == CozeAttachment.Kind.IMAGE) {
                    compressLocalImageUri(uriString, defaultExtension)
                } else {
                    uriString
                }
        }
        return CozeAttachment(
            kind = kind,
            uriString = accessUrl,
            displayName = displayName,
            mimeType = mimeType,
        )
    }

    /**
     * This is a case-insensitive prefix test. A null type or application/pdf gives false, and
     * AUDIO/MPEG gives true.
     */
    private fun isAudioMime(mimeType: String?): Boolean =
        mimeType?.startsWith("audio/", ignoreCase = true) == true

    /** 在 IO 线程将附件上传到 OSS 并返回访问地址。 */
    suspend fun preUploadAttachmentToOss(
        uriString: String,
        displayName: String?,
        mimeType: String?,
        defaultExtension: String,
        isImage: Boolean = false,
    ): String {
        // This runs the same upload as the send paths, on the IO dispatcher. The returned URL can
        // later be passed in as remoteUrl so the send skips the upload.
        return withContext(Dispatchers.IO) {
            uploadAttachmentToOss(
                uriString = uriString,
                displayName = displayName,
                mimeType = mimeType,
                defaultExtension = defaultExtension,
                isImage = isImage,
            )
        }
    }

    private suspend fun uploadAttachmentToOss(
        uriString: String,
        displayName: String?,
        mimeType: String?,
        defaultExtension: String,
        isImage: Boolean = false,
    ): String {
        val uri = Uri.parse(uriString)
        // http and https URIs, matched in any case, count as already uploaded and are returned
        // unchanged.
        if (uri.scheme.equals("http", ignoreCase = true) || uri.scheme.equals("https", ignoreCase = true)) {
            return uriString
        }

        // This may copy the content into the temp attachments folder.
        val localFile = resolveLocalFile(uri, displayName, mimeType, defaultExtension)
        // Images are compressed to a short side of IMAGE_UPLOAD_SHORT_SIDE. A null result, or a
        // result at the same path, falls back to the local file itself.
        val uploadFile = if (isImage) {
            val compressed = ImageCompressManager.compressShortSideToFile(
                context = appContext,
                inputPath = localFile.absolutePath,
                targetShortSide = IMAGE_UPLOAD_SHORT_SIDE,
            )?.takeIf { it.absolutePath != localFile.absolutePath }
            compressed ?: localFile
        } else {
            localFile
        }
        // This is a reference comparison. It is true only when compression produced a separate
        // file, and the finally block deletes that file.
        val shouldDeleteUploadFile = uploadFile !== localFile

        return try {
            // When the upload file's name has no extension, defaultExtension is used instead.
            val ext = uploadFile.extension.ifBlank { defaultExtension }
            val objectName = buildOssObjectName(uploadFile.name, ext)
            var resultUrl: String? = null
            var errorMessage: String? = null

            // The callbacks only store their values, and both are read as soon as uploadFile
            // returns. An error string takes precedence over a URL, and when neither is set a
            // generic failure is thrown.
            OSSManager.uploadFile(
                objectName = objectName,
                filePath = uploadFile.absolutePath,
                onSuccess = { url -> resultUrl = url },
                onFailure = { error -> errorMessage = error },
            )

            errorMessage?.let { throw RuntimeException(it) }
            resultUrl ?: throw RuntimeException("附件上传失败")
        } finally {
            // Cleanup runs on both success and failure. The local file is removed only when it
            // sits directly in the temp folder, so file: paths and bare paths supplied by the
            // caller are kept.
            if (shouldDeleteUploadFile) {
                uploadFile.delete()
            }
            if (localFile.parentFile == File(appContext.cacheDir, TEMP_ATTACHMENTS_DIR)) {
                localFile.delete()
            }
        }
    }

    /**
     * Unlike uploadAttachmentToOss, any failure here falls back to the original URI string instead
     * of throwing. Remote URIs are returned unchanged.
     */
    private fun compressLocalImageUri(uriString: String, defaultExtension: String): String {
        val uri = Uri.parse(uriString)
        if (uri.scheme.equals("http", ignoreCase = true) || uri.scheme.equals("https", ignoreCase = true)) {
            return uriString
        }
        return runCatching {
            val localFile = resolveLocalFile(uri, displayName = null, mimeType = null, defaultExtension = defaultExtension)
            val compressed = ImageCompressManager.compressShortSideToFile(
                context = appContext,
                inputPath = localFile.absolutePath,
                targetShortSide = IMAGE_UPLOAD_SHORT_SIDE,
            )
            // A null compression result yields the URI of the uncompressed local file.
            Uri.fromFile(compressed ?: localFile).toString()
        }.getOrElse { uriString }
    }

    /**
     * Resolution order: an existing file: path, then an existing bare path with no scheme, and
     * otherwise a copy made through the content resolver into the temp folder. A file: or bare
     * path that does not exist falls through to the resolver.
     */
    private fun resolveLocalFile(
        uri: Uri,
        displayName: String?,
        mimeType: String?,
        defaultExtension: String,
    ): File {
        if (uri.scheme.equals("file", ignoreCase = true)) {
            uri.path?.let { path ->
                val file = File(path)
                if (file.exists()) return file
            }
        }

        if (uri.scheme.isNullOrBlank()) {
            val file = File(uri.toString())
            if (file.exists()) return file
        }

        // The name comes from displayName, then the provider's DISPLAY_NAME, then attachment_ plus
        // the current millis and an extension. Example: with no name and the MIME type image/png,
        // this becomes attachment_<millis>.png.
        val resolvedName = displayName
            ?: queryDisplayName(uri)
            ?: "attachment_${System.currentTimeMillis()}.${resolveExtension(uri, mimeType, defaultExtension)}"
        val safeName = sanitizeFileName(resolvedName)
        val targetDir = File(appContext.cacheDir, TEMP_ATTACHMENTS_DIR).apply { mkdirs() }
        // The millisecond prefix keeps copies that share a name apart, and the name is sanitized
        // first.
        val targetFile = File(targetDir, "${System.currentTimeMillis()}_$safeName")

        // A null stream from the resolver becomes an exception that names the URI.
        appContext.contentResolver.openInputStream(uri)?.use { input ->
            targetFile.outputStream().use { output ->
                input.copyTo(output)
            }
        } ?: throw RuntimeException("无法读取附件: $uri")

        return targetFile
    }

    /**
     * A name without a dot gets ext appended. Example: the name "my photo" with ext jpg becomes
     * my_photo.jpg, which gives agent/chat/<user_id>_<millis>_my_photo.jpg.
     */
    private fun buildOssObjectName(fileName: String, ext: String): String {
        val safeName = sanitizeFileName(fileName)
        val resolvedName = if (safeName.contains('.')) safeName else "$safeName.$ext"
        return "$OSS_AGENT_DIR/${MMKVUtils.getInt("user_id")}_${System.currentTimeMillis()}_$resolvedName"
    }

    /**
     * The extension is taken from the MIME type first, then from the URI text, then
     * defaultExtension.
     */
    private fun resolveExtension(uri: Uri, mimeType: String?, defaultExtension: String): String {
        val fromMime = mimeType?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
        if (!fromMime.isNullOrBlank()) return fromMime

        val fromUri = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
        if (!fromUri.isNullOrBlank()) return fromUri

        return defaultExtension
    }

    /**
     * This returns null when no cursor comes back, when the cursor is empty, or when the
     * DISPLAY_NAME column is absent.
     */
    private fun queryDisplayName(uri: Uri): String? {
        return appContext.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (index != -1) cursor.getString(index) else null
                } else {
                    null
                }
            }
    }

    /**
     * Every character outside ASCII letters, digits, dot, underscore and hyphen becomes an
     * underscore. For example, 报告 v2.pdf becomes ___v2.pdf.
     */
    private fun sanitizeFileName(fileName: String): String {
        return fileName.replace(Regex("[^A-Za-z0-9._-]"), "_")
    }

    /**
     * Each content kind fills only its own columns, and the shared copy then adds the thinking,
     * reasoning and failure fields. createdAt comes from the message, updatedAt is always the
     * current time, and an empty reasoning is stored as null.
     */
    private fun AiChatMessage.toEntity(sessionId: String): AiChatMessageEntity {
        return when (val value = content) {
            is AiChatContent.Text -> AiChatMessageEntity(
                messageId = id,
                sessionId = sessionId,
                role = role.name,
                contentType = CONTENT_TYPE_TEXT,
                textValue = value.text,
                isStreaming = isStreaming,
                createdAt = createdAt,
                updatedAt = System.currentTimeMillis(),
            )
            is AiChatContent.Markdown -> AiChatMessageEntity(
                messageId = id,
                sessionId = sessionId,
                role = role.name,
                contentType = CONTENT_TYPE_MARKDOWN,
                textValue = value.markdown,
                isStreaming = isStreaming,
                createdAt = createdAt,
                updatedAt = System.currentTimeMillis(),
            )
            is AiChatContent.Image -> {
                // An image source is either a URI string or a drawable. Only the matching column
                // is filled and the other stays null.
                val uriString = (value.source as? AiChatImageSource.UriString)?.value
                val drawableResId = (value.source as? AiChatImageSource.Drawable)?.resId
                AiChatMessageEntity(
                    messageId = id,
                    sessionId = sessionId,
                    role = role.name,
                    contentType = CONTENT_TYPE_IMAGE,
                    imageUri = uriString,
                    imageDescription = value.description,
                    drawableResId = drawableResId,
                    isStreaming = isStreaming,
                    createdAt = createdAt,
                    updatedAt = System.currentTimeMillis(),
                )
            }
            is AiChatContent.File -> AiChatMessageEntity(
                messageId = id,
                sessionId = sessionId,
                role = role.name,
                contentType = CONTENT_TYPE_FILE,
                fileDisplayName = value.displayName,
                fileMimeType = value.mimeType,
                fileUri = value.uriString,
                isStreaming = isStreaming,
                createdAt = createdAt,
                updatedAt = System.currentTimeMillis(),
            )
        }.copy(
            isThinking = isThinking,
            reasoning = (reasoning.ifEmpty { null }),
            sendFailureMessage = sendFailureMessage,
        )
    }

    internal fun AiChatMessageEntity.toUiModel(): AiChatMessage {
        // valueOf throws IllegalArgumentException when the stored role name matches no AiChatRole
        // constant.
        val role = AiChatRole.valueOf(role)
        val content = when (contentType) {
            // A stored URI takes precedence over a drawable id. When neither is stored,
            // Drawable(0) is used.
            CONTENT_TYPE_IMAGE -> AiChatContent.Image(
                source = imageUri?.let { AiChatImageSource.UriString(it) }
                    ?: AiChatImageSource.Drawable(drawableResId ?: 0),
                description = imageDescription.orEmpty(),
            )
            CONTENT_TYPE_FILE -> AiChatContent.File(
                displayName = fileDisplayName.orEmpty(),
                mimeType = fileMimeType,
                uriString = fileUri,
            )
            CONTENT_TYPE_TEXT -> AiChatContent.Text(
                text = textValue.orEmpty(),
            )
            else -> AiChatContent.Markdown(
                markdown = textValue.orEmpty(),
            )
        }
        return AiChatMessage(
            id = messageId,
            role = role,
            content = content,
            isStreaming = isStreaming,
            isThinking = isThinking,
            sendFailureMessage = sendFailureMessage,
            reasoning = reasoning.orEmpty(),
            createdAt = createdAt,
        )
    }
}
