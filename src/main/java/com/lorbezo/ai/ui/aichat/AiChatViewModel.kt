/*
 * Drives the AI chat screen by keeping one MutableStateFlow of UI state, opening a per-user
 * session through AiChatRepository and copying the repository's recent-message stream into that
 * state. Session-bound actions await the sessionReady deferred, which openSession replaces after
 * cancelling running jobs and upload tasks, so pending work for a previous user is dropped on
 * account switch. A send snapshots input and attachments, inserts user messages, waits for
 * background OSS pre-uploads, stores their remote URLs, then startAssistantStream inserts a
 * placeholder assistant message and finalizes it when the reply stream ends. historyLimit grows by
 * a page for older history and by one per inserted row, keeping earlier visible messages in the
 * window.
 */
package com.lorbezo.ai.ui.aichat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorbezo.ai.ui.aichat.storage.AiChatRepository
import com.lorbezo.ai.ui.aichat.storage.AiChatSessionEntity
import com.lorbezo.ai.util.MMKVUtils
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.update

/**
 * AI 对话页 ViewModel。
 */
class AiChatViewModel(application: Application) : AndroidViewModel(application) {
    internal val chatRepository = AiChatRepository(application.applicationContext)

    internal val _uiState = MutableStateFlow(AiChatUiState())
    val uiState: StateFlow<AiChatUiState> = _uiState.asStateFlow()
    /**
     * Completed by the session coroutine in openSession once preparation is done; setServiceMode,
     * sendCurrentInput and regenerateLastReply await it, so calls made before the session exists
     * wait instead of failing.
     */
    private var sessionReady = CompletableDeferred<AiChatSessionEntity>()
    private var sessionJob: Job? = null
    private var streamingJob: Job? = null
    private var sendJob: Job? = null
    /**
     * Number of most recent messages observed; every change restarts the repository query through
     * flatMapLatest in openSession.
     */
    private val historyLimit = MutableStateFlow(HISTORY_PAGE_SIZE)
    /**
     * Reused by regenerateLastReply; sendCurrentInput first stores the local snapshot, then
     * replaces it with the copy carrying uploaded remote URLs.
     */
    private var lastSubmission: AiChatSubmission? = null
    private var localUserId: String = resolveLocalUserId()
    /**
     * Keyed by pending attachment id; entries leave on removal, on account switch and after
     * resolveSubmissionUploads consumes them, and the completion coroutines use identity with this
     * map to ignore stale tasks.
     */
    private val uploadTasks = mutableMapOf<String, Deferred<String?>>()

    init {
        // Service mode comes from the stored settings before the first session opens.
        _uiState.update { state ->
            state.copy(serviceMode = AiChatServiceSettings.serviceMode)
        }
        openSession(localUserId)
    }

    /**
     * 刷新当前登录用户 ID（不重建 ViewModel，ID 变化时换账号会话）。
     */
    fun refreshCurrentAccount() {
        val latest = resolveLocalUserId()
        // Same user keeps the current session, jobs and pending attachments untouched.
        if (latest == localUserId) return
        openSession(latest)
    }

    /**
     * 切换账号会话：按新 userId 重建会话（不同 userId 各自独立）。
     */
    private fun openSession(userId: String) {
        localUserId = userId
        // Jobs and uploads are cancelled before the deferred is replaced, so nothing still running
        // can write into the new user's session or state.
        sessionJob?.cancel()
        sendJob?.cancel()
        streamingJob?.cancel()
        uploadTasks.values.forEach { it.cancel() }
        uploadTasks.clear()
        lastSubmission = null
        // A coroutine suspended on the old deferred's await is cancelled rather than left waiting;
        // cancelling an already completed deferred has no effect.
        sessionReady.cancel()
        sessionReady = CompletableDeferred()
        historyLimit.value = HISTORY_PAGE_SIZE

        // The whole state is rebuilt, not copied, so messages, input, pending attachments and
        // isSending are all cleared; only serviceMode is carried over.
        _uiState.update {
            AiChatUiState(
                serviceMode = AiChatServiceSettings.serviceMode
            )
        }

        sessionJob = viewModelScope.launch {
            // Read right after the reset, so title and subtitle are the AiChatUiState defaults.
            val current = _uiState.value
            val session = chatRepository.getOrCreateSession(
                userId = userId,
                "YOUR_COZE_BOT_ID",
                title = current.title,
                subtitle = current.subtitle
            )
            // These repository steps all run before sessionReady completes, so no send or mode
            // switch can start until the restored conversation and message cleanup are finished.
            chatRepository.restoreSessionConversation(session.cozeConversationId)
            chatRepository.ensureSeedMessages(session.sessionId)
            chatRepository.finalizeStreamingMessages(session.sessionId)
            chatRepository.promoteImageRemoteUrls(session.sessionId)
            sessionReady.complete(session)

            // This collect does not return on its own; the session job stays alive observing
            // messages until openSession cancels it or the scope ends.
            historyLimit
                .flatMapLatest { limit ->
                    chatRepository.observeRecentMessages(session.sessionId, limit)
                }
                .collect { messages ->
                    _uiState.update { state ->
                        state.copy(
                            messages = messages,
                            isLoadingHistory = false,
                            hasMoreHistory = messages.size >= historyLimit.value &&
                                    messages.any { it.role != AiChatRole.SYSTEM }
                        )
                    }
                }
        }
    }

    /**
     * 登录 => userId 来自 MMKV；未登录 => 固定 "guest"。
     */
    private fun resolveLocalUserId(): String =
        MMKVUtils.getInt("user_id", 0).takeIf { it > 0 }?.toString() ?: "guest"

    /**
     * Only edits the draft text; nothing is persisted until a send.
     */
    fun updateInput(text: String) {
        _uiState.update { state -> state.copy(inputText = text) }
    }

    fun toggleServiceMode() {
        // Goes through setServiceMode, so the same no-op and while-sending guards apply.
        val nextMode = _uiState.value.serviceMode.toggled()
        setServiceMode(nextMode)
    }

    fun setServiceMode(mode: AiChatServiceMode) {
        // Ignored when the mode is unchanged or a reply is in progress; the UI mode changes only
        // after the repository switch has returned.
        if (_uiState.value.serviceMode == mode || _uiState.value.isSending) return
        viewModelScope.launch {
            val session = sessionReady.await()
            chatRepository.switchServiceMode(session.sessionId, mode)
            _uiState.update { state ->
                state.copy(serviceMode = mode)
            }
        }
    }

    fun toggleAttachmentPanel() {
        _uiState.update { state ->
            state.copy(isAttachmentPanelVisible = !state.isAttachmentPanelVisible)
        }
    }

    fun dismissAttachmentPanel() {
        _uiState.update { state ->
            state.copy(isAttachmentPanelVisible = false)
        }
    }

    /**
     * Guard prevents stacking page requests; isLoadingHistory is cleared by the next emission of
     * the message collector, not here.
     */
    fun loadOlderMessages() {
        val state = _uiState.value
        if (state.isLoadingHistory || !state.hasMoreHistory) return

        _uiState.update { current ->
            current.copy(isLoadingHistory = true)
        }
        // Widening the window re-runs the query, e.g. a limit of 20 becomes 40 and the next
        // emission holds up to 40 rows.
        historyLimit.update { it + HISTORY_PAGE_SIZE }
    }

    fun sendCurrentInput() {
        val submission = _uiState.value.let { state ->
            AiChatSubmission(
                text = state.inputText.trim(),
                images = state.pendingImages,
                files = state.pendingFiles
            )
        }
        // Because && binds tighter than ||, this returns when text, images and files are all
        // empty, or when a send is already running.
        if (submission.text.isEmpty() && submission.images.isEmpty() && submission.files.isEmpty() ||
            _uiState.value.isSending
        ) return

        lastSubmission = submission
        // Input and attachments are cleared at once; isSending stays true until the assistant
        // stream succeeds or fails.
        _uiState.update { state ->
            state.copy(
                inputText = "",
                pendingImages = emptyList(),
                pendingFiles = emptyList(),
                isAttachmentPanelVisible = false,
                isSending = true
            )
        }

        sendJob = viewModelScope.launch {
            val session = sessionReady.await()
            val userMessages = buildUserMessages(submission)
            if (userMessages.isNotEmpty()) {
                // Limit rises before insertion so the new rows don't push older messages out of
                // the window, e.g. limit 20 with two images and text becomes 23.
                historyLimit.update { it + userMessages.size }
                chatRepository.insertMessages(session.sessionId, userMessages)
            }

            // Suspends until every pre-upload for this submission settles; failed or missing
            // uploads keep whatever remoteUrl the attachment already had.
            val resolvedSubmission = resolveSubmissionUploads(submission)
            persistAttachmentRemoteUrls(resolvedSubmission)
            // The resolved copy is what regenerateLastReply will resend, so a retry reuses
            // uploaded URLs instead of uploading again.
            lastSubmission = resolvedSubmission
            startAssistantStream(session.sessionId, resolvedSubmission)
        }
    }

    /**
     * The suggestion replaces the typed text, but any pending attachments are sent along with it.
     */
    fun sendSuggestion(prompt: String) {
        if (_uiState.value.isSending) return
        updateInput(prompt)
        sendCurrentInput()
    }

    /**
     * 添加图片，需要时在后台触发 OSS 预上传。
     */
    fun addPendingImages(uriStrings: List<String>) {
        if (uriStrings.isEmpty()) return
        val shouldPreUpload = shouldPreUploadToOss()
        var added = emptyList<AiChatPendingImage>()
        _uiState.update { state ->
            val remaining = (MAX_PENDING_IMAGES - state.pendingImages.size).coerceAtLeast(0)
            // Assigned inside update, so if the lambda reruns under contention only the last run's
            // list is kept and uploaded.
            added = uriStrings
                .asSequence()
                .filter { uri -> state.pendingImages.none { it.uriString == uri } }
                .take(remaining)
                .map { uri ->
                    AiChatPendingImage(
                        uriString = uri,
                        uploadStatus = if (shouldPreUpload) {
                            AttachmentUploadStatus.UPLOADING
                        } else {
                            AttachmentUploadStatus.IDLE
                        }
                    )
                }
                .toList()
            state.copy(
                pendingImages = state.pendingImages + added,
                isAttachmentPanelVisible = false
            )
        }
        if (shouldPreUpload) {
            // Uploads start after the items are in state, so the later status update finds them by
            // id.
            added.forEach { startImagePreUpload(it) }
        }
    }

    fun removePendingImage(id: String) {
        // Cancelling first removes the task from the map, so its completion coroutine sees the
        // mismatch and skips writing status.
        cancelPreUpload(id)
        _uiState.update { state ->
            state.copy(pendingImages = state.pendingImages.filterNot { it.id == id })
        }
    }

    fun addPendingFiles(files: List<AiChatPendingFile>) {
        if (files.isEmpty()) return
        val shouldPreUpload = shouldPreUploadToOss()
        var added = emptyList<AiChatPendingFile>()
        _uiState.update { state ->
            val remaining = (MAX_PENDING_FILES - state.pendingFiles.size).coerceAtLeast(0)
            // Same capacity and uriString duplicate rules as addPendingImages, with the file's
            // other fields kept and only the upload status set.
            added = files
                .asSequence()
                .filter { file -> state.pendingFiles.none { it.uriString == file.uriString } }
                .take(remaining)
                .map { file ->
                    file.copy(
                        uploadStatus = if (shouldPreUpload) {
                            AttachmentUploadStatus.UPLOADING
                        } else {
                            AttachmentUploadStatus.IDLE
                        }
                    )
                }
                .toList()
            state.copy(
                pendingFiles = state.pendingFiles + added,
                isAttachmentPanelVisible = false
            )
        }
        if (shouldPreUpload) {
            added.forEach { startFilePreUpload(it) }
        }
    }

    fun removePendingFile(id: String) {
        cancelPreUpload(id)
        _uiState.update { state ->
            state.copy(pendingFiles = state.pendingFiles.filterNot { it.id == id })
        }
    }

    fun regenerateLastReply() {
        // Does nothing before the first send or after an account switch, since lastSubmission is
        // null then.
        val submission = lastSubmission ?: return
        if (_uiState.value.isSending) return

        // No user messages are inserted again; only a new assistant message is streamed for the
        // same submission.
        _uiState.update { state -> state.copy(isSending = true) }
        viewModelScope.launch {
            val session = sessionReady.await()
            startAssistantStream(session.sessionId, submission)
        }
    }

    /**
     * Reads the stored settings rather than uiState: self-hosted always pre-uploads, Coze direct
     * only when attachments go as OSS URLs.
     */
    private fun shouldPreUploadToOss(): Boolean {
        return when (AiChatServiceSettings.serviceMode) {
            AiChatServiceMode.SELF_HOSTED -> true
            AiChatServiceMode.COZE_DIRECT ->
                AiChatServiceSettings.cozeAttachmentTransferMode == CozeAttachmentTransferMode.OSS_URL
        }
    }

    private fun startImagePreUpload(image: AiChatPendingImage) {
        // Runs on the IO dispatcher and yields the uploaded URL or null; the deferred is also what
        // resolveSubmissionUploads awaits at send time.
        val task = viewModelScope.async(Dispatchers.IO) {
            chatRepository.preUploadAttachmentToOss(
                uriString = image.uriString,
                displayName = null,
                mimeType = null,
                defaultExtension = "jpg",
                isImage = true
            )
        }
        uploadTasks[image.id] = task
        viewModelScope.launch {
            // runCatching also catches cancellation, and the identity check drops results of tasks
            // that were removed, replaced or consumed meanwhile.
            val result = runCatching { task.await() }
            if (uploadTasks[image.id] !== task) return@launch
            // A null URL still counts as success; updatePendingImageState keeps any earlier
            // remoteUrl in that case.
            result.onSuccess { url ->
                updatePendingImageState(image.id, remoteUrl = url, status = AttachmentUploadStatus.SUCCESS)
            }
            result.onFailure {
                updatePendingImageState(image.id, remoteUrl = null, status = AttachmentUploadStatus.FAILED)
            }
        }
    }

    private fun startFilePreUpload(file: AiChatPendingFile) {
        val task = viewModelScope.async(Dispatchers.IO) {
            chatRepository.preUploadAttachmentToOss(
                uriString = file.uriString,
                displayName = file.displayName,
                mimeType = file.mimeType,
                defaultExtension = "bin"
            )
        }
        uploadTasks[file.id] = task
        viewModelScope.launch {
            val result = runCatching { task.await() }
            if (uploadTasks[file.id] !== task) return@launch
            result.onSuccess { url ->
                updatePendingFileState(file.id, remoteUrl = url, status = AttachmentUploadStatus.SUCCESS)
            }
            result.onFailure {
                updatePendingFileState(file.id, remoteUrl = null, status = AttachmentUploadStatus.FAILED)
            }
        }
    }

    private fun updatePendingImageState(id: String, remoteUrl: String?, status: AttachmentUploadStatus) {
        _uiState.update { state ->
            state.copy(
                pendingImages = state.pendingImages.map { item ->
                    if (item.id == id) {
                        // A null argument keeps the previous remote URL, so a failure never erases
                        // one already known.
                        item.copy(remoteUrl = remoteUrl ?: item.remoteUrl, uploadStatus = status)
                    } else {
                        item
                    }
                }
            )
        }
    }

    private fun updatePendingFileState(id: String, remoteUrl: String?, status: AttachmentUploadStatus) {
        _uiState.update { state ->
            state.copy(
                pendingFiles = state.pendingFiles.map { item ->
                    if (item.id == id) {
                        item.copy(remoteUrl = remoteUrl ?: item.remoteUrl, uploadStatus = status)
                    } else {
                        item
                    }
                }
            )
        }
    }

    /**
     * Removing before cancelling is what makes the completion coroutine's identity check fail.
     */
    private fun cancelPreUpload(id: String) {
        uploadTasks.remove(id)?.cancel()
    }

    /**
     * 发送前等待后台预上传完成，取得 OSS 地址。
     */
    private suspend fun resolveSubmissionUploads(submission: AiChatSubmission): AiChatSubmission {
        // Tasks already run concurrently, so awaiting them one by one takes about as long as the
        // slowest upload.
        val images = submission.images.map { image ->
            val uploadedUrl = awaitPreUpload(image.id)
            image.copy(remoteUrl = uploadedUrl ?: image.remoteUrl)
        }
        // After both lists resolve, all their ids are removed from uploadTasks so later status
        // callbacks are ignored and the map doesn't keep finished tasks.
        val files = submission.files.map { file ->
            val uploadedUrl = awaitPreUpload(file.id)
            file.copy(remoteUrl = uploadedUrl ?: file.remoteUrl)
        }
        (submission.images.map { it.id } + submission.files.map { it.id }).forEach { uploadTasks.remove(it) }
        return submission.copy(images = images, files = files)
    }

    /**
     * 等待指定附件的预上传结果；没有任务或上传失败时返回 null。
     */
    private suspend fun awaitPreUpload(id: String): String? {
        val task = uploadTasks[id] ?: return null
        // A failed or cancelled task both give null, which callers treat the same as no upload.
        return runCatching { task.await() }.getOrNull()
    }

    private fun buildUserMessages(submission: AiChatSubmission): List<AiChatMessage> {
        // Each message gets a distinct, increasing createdAt to keep order: images, then files,
        // then text, e.g. two images, a file and text get base, +1, +2 and +3.
        val baseTime = System.currentTimeMillis()
        val messages = mutableListOf<AiChatMessage>()
        var offset = 0L

        submission.images.forEach { image ->
            messages += AiChatMessage(
                id = userImageMessageId(image.id),
                role = AiChatRole.USER,
                content = AiChatContent.Image(
                    source = AiChatImageSource.UriString(image.uriString),
                    description = "用户选择的图片"
                ),
                createdAt = baseTime + offset
            )
            offset++
        }

        submission.files.forEach { file ->
            messages += AiChatMessage(
                id = userFileMessageId(file.id),
                role = AiChatRole.USER,
                content = AiChatContent.File(
                    displayName = file.displayName,
                    mimeType = file.mimeType,
                    uriString = file.uriString
                ),
                createdAt = baseTime + offset
            )
            offset++
        }

        if (submission.text.isNotEmpty()) {
            // The text message gets no derived id because no later update targets it.
            messages += AiChatMessage(
                role = AiChatRole.USER,
                content = AiChatContent.Text(submission.text),
                createdAt = baseTime + offset
            )
        }

        return messages
    }

    /**
     * Must match between buildUserMessages and persistAttachmentRemoteUrls, or remote URLs are
     * written to no row.
     */
    private fun userImageMessageId(imageId: String) = "user_img_$imageId"

    private fun userFileMessageId(fileId: String) = "user_file_$fileId"

    /**
     * 将已上传的图片/文件消息地址更新为 OSS URL。
     */
    private suspend fun persistAttachmentRemoteUrls(submission: AiChatSubmission) {
        // Attachments with a null or blank remote URL are skipped and keep their local URI in the
        // stored message.
        submission.images.forEach { image ->
            val remoteUrl = image.remoteUrl?.takeIf { it.isNotBlank() } ?: return@forEach
            val messageId = userImageMessageId(image.id)
            chatRepository.updateMessageImageRemoteUrl(messageId, remoteUrl)
        }
        submission.files.forEach { file ->
            val remoteUrl = file.remoteUrl?.takeIf { it.isNotBlank() } ?: return@forEach
            val messageId = userFileMessageId(file.id)
            chatRepository.updateMessageFileUri(messageId, remoteUrl)
        }
    }

    internal suspend fun persistAssistantMessage(
        messageId: String,
        reasoningAccumulator: AiChatStreamAccumulator,
        contentAccumulator: AiChatStreamAccumulator,
        isStreaming: Boolean
    ) {
        // isThinking is true only while streaming with no answer content yet, i.e. while only
        // reasoning text has arrived.
        chatRepository.updateAssistantMessage(
            messageId = messageId,
            markdown = contentAccumulator.text(),
            reasoning = reasoningAccumulator.text(),
            isStreaming = isStreaming,
            isThinking = isStreaming && contentAccumulator.isEmpty()
        )
    }

    private fun startAssistantStream(sessionId: String, submission: AiChatSubmission) {
        // A previous stream is cancelled so only one assistant reply is written at a time.
        streamingJob?.cancel()
        // Id comes from the current time in milliseconds and is used for every later update of
        // this reply.
        val assistantMessageId = "assistant_${System.currentTimeMillis()}"
        streamingJob = viewModelScope.launch {
            val reasoningAccumulator = AiChatStreamAccumulator()
            val contentAccumulator = AiChatStreamAccumulator()

            // One more row for the placeholder, matching the adjustment for user messages.
            historyLimit.update { it + 1 }
            chatRepository.insertMessage(
                sessionId = sessionId,
                message = AiChatMessage(
                    id = assistantMessageId,
                    role = AiChatRole.ASSISTANT,
                    content = AiChatContent.Markdown(""),
                    isStreaming = true,
                    isThinking = true
                )
            )

            // On normal completion the reply is saved as final and sending ends; any exception
            // from the stream or the final save lands in onFailure.
            runCatching {
                armedStreamCollect(submission, reasoningAccumulator, contentAccumulator, assistantMessageId, sessionId)
                persistAssistantMessage(assistantMessageId, reasoningAccumulator, contentAccumulator, isStreaming = false)
                _uiState.update { state -> state.copy(isSending = false) }
            }.onFailure { throwable ->
                val fallback = throwable.message?.takeIf { it.isNotBlank() } ?: "请求失败，请稍后重试"
                chatRepository.updateAssistantMessage(
                    messageId = assistantMessageId,
                    markdown = fallback,
                    reasoning = reasoningAccumulator.text(),
                    isStreaming = false,
                    isThinking = false
                )
                // Sending is unblocked on failure as well, so the user can retry or send again.
                chatRepository.updateSendFailure(assistantMessageId, fallback)
                _uiState.update { state -> state.copy(isSending = false) }
            }
        }
    }

    private suspend fun armedStreamCollect(
        submission: AiChatSubmission,
        reasoningAccumulator: AiChatStreamAccumulator,
        contentAccumulator: AiChatStreamAccumulator,
        assistantMessageId: String,
        sessionId: String
    ) {
        // Returns only when the reply flow completes; errors propagate to the runCatching in
        // startAssistantStream.
        chatRepository
            .streamAssistantReply(
                sessionId = sessionId,
                text = submission.text,
                images = submission.images,
                files = submission.files
            )
            .collect(StartAssistantStreamCollector(contentAccumulator, reasoningAccumulator, this, assistantMessageId))
    }

    companion object {
        /**
         * Also the initial window size and the value each account switch resets to.
         */
        private const val HISTORY_PAGE_SIZE = 20
        /**
         * Caps used by addPendingImages and addPendingFiles; items beyond the cap are dropped
         * silently.
         */
        private const val MAX_PENDING_IMAGES = 9
        private const val MAX_PENDING_FILES = 9
    }
}
