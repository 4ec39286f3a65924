/*
 * Lays out the chat screen from the view model's state flow and keeps the voice input flow in
 * local state on the screen. Holding the composer checks the permission, snapshots the current
 * input and starts the speech engine; recognised text is then written after that snapshot. Ending
 * the hold either restores the snapshot or arms a send for finishVoiceInputIfNeeded. The local
 * flags are handed to the engine callbacks in the effect that registers them, and the start and
 * end lambdas set them before they call the engine. The list follows the newest message as it
 * grows, and attachments arrive through activity result launchers.
 */
package com.lorbezo.ai.ui.aichat

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.lorbezo.ai.service.asr.ASREngineFactory
import com.lorbezo.ai.service.asr.utils.SpeechEngineConfig
import com.lorbezo.ai.ui.aichat.component.AiChatComposer
import com.lorbezo.ai.ui.aichat.utils.findActivity
import com.lorbezo.ai.ui.aichat.utils.messageContentPreview
import com.lorbezo.ai.ui.aichat.utils.queryDisplayName
import com.lorbezo.ai.ui.aichat.utils.requestAiChatCameraPermission
import com.lorbezo.ai.ui.compose.bgColor
import com.lorbezo.ai.ui.compose.themePurple

/**
 * AI 对话页：消息列表 + 输入栏（文字、按住说话、图片/文件附件）。
 *
 * contentPadding is the space kept free at the top, e.g. the status bar height when the screen
 * draws behind it.
 */
@Composable
fun AiChatScreen(
    contentPadding: Dp,
    viewModel: AiChatViewModel,
) {
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val clipboardManager = LocalClipboardManager.current
    val listState = rememberLazyListState()
    // ASR callbacks arrive on the engine's own thread and are posted here.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }

    val isInputMode = remember(calculation = InputModeStateFactory)
    val isVoiceMode = remember { isVoiceModeState() }
    val isRecording = remember { mutableStateOf(false) }
    val willCancelRecording = remember { mutableStateOf(false) }
    // Set true at each recording start and checked before stopASREngine, so the engine is only
    // stopped after this screen has started it.
    val hasStartedAsrSession = remember { mutableStateOf(false) }
    val ignoreAsrCallbacks = remember { mutableStateOf(false) }
    // Set on a normal release, and cleared on the next start, on cancel, and by
    // finishVoiceInputIfNeeded before it sends.
    val shouldSendAfterAsrStop = remember { mutableStateOf(false) }
    // The input as it was when recording began; recognised text is appended to it.
    val recordingInputSnapshot = remember { mutableStateOf("") }
    // Shared with CameraCaptureAction. On success, the take-picture callback adds whatever URI
    // this holds at that moment; it starts as Uri.EMPTY.
    val cameraUri = remember { mutableStateOf(Uri.EMPTY) }

    // remember without keys keeps one engine for as long as the screen stays in composition, and
    // getCurrentEngineType is read only when it is created.
    val asrEngine = remember {
        ASREngineFactory.createASREngine(
            ASREngineFactory.ASRConfig(type = SpeechEngineConfig.getCurrentEngineType())
        )
    }

    // The account observer and the engine live as long as this screen; AiChatDisposable undoes
    // both when it leaves composition.
    DisposableEffect(lifecycleOwner, asrEngine) {
        // The effect is keyed on lifecycleOwner and asrEngine. A new lifecycle owner disposes the
        // old effect and runs this block again, which adds the observer and calls initASR and
        // setASREngineListener anew.
        val accountObserver = AccountResumeObserver(viewModel)
        lifecycleOwner.lifecycle.addObserver(accountObserver)
        asrEngine.initASR(context, context.applicationContext as Application)
        asrEngine.setASREngineListener(
            AsrEngineCallbacks(
                mainHandler,
                hasStartedAsrSession,
                ignoreAsrCallbacks,
                viewModel,
                focusManager,
                keyboardController,
                context,
                shouldSendAfterAsrStop,
                isInputMode,
                isVoiceMode,
                isRecording,
                willCancelRecording,
                recordingInputSnapshot,
            )
        )
        AiChatDisposable(lifecycleOwner, accountObserver, asrEngine, keyboardController)
    }

    // success is false when no picture was taken, and then nothing is added.
    val takePictureLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (success) {
            viewModel.addPendingImages(listOf(cameraUri.value.toString()))
        }
    }
    // The picker returns an empty list when it is dismissed, so addPendingImages may receive no
    // items.
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        viewModel.addPendingImages(uris.map { it.toString() })
    }
    // The display name falls back from the provider's name to the last path segment and then to a
    // fixed label. getType can return null for an unknown type, so mimeType may be null.
    val fileLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        viewModel.addPendingFiles(
            uris.map { uri ->
                AiChatPendingFile(
                    uriString = uri.toString(),
                    displayName = context.queryDisplayName(uri) ?: uri.lastPathSegment ?: "文件",
                    mimeType = context.contentResolver.getType(uri)
                )
            }
        )
    }
    val audioPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        // Recording starts with the next hold, once the permission is there.
        if (!granted) {
            Toast.makeText(context, "需要录音权限才能语音输入", Toast.LENGTH_SHORT).show()
        }
    }

    // Without the permission, only the request is launched and no state changes; the user has to
    // press again to record.
    val onRecordingStart: () -> Unit = {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        } else {
            // The flags are reset before startASREngine, so the new session starts with callbacks
            // not ignored and no send pending.
            recordingInputSnapshot.value = viewModel.uiState.value.inputText
            ignoreAsrCallbacks.value = false
            shouldSendAfterAsrStop.value = false
            willCancelRecording.value = false
            isRecording.value = true
            hasStartedAsrSession.value = true
            viewModel.dismissAttachmentPanel()
            asrEngine.startASREngine()
        }
    }
    val onRecordingEnd: (Boolean) -> Unit = { cancel ->
        if (isRecording.value) {
            isRecording.value = false
            willCancelRecording.value = false
            if (cancel) {
                // Results still on their way are dropped and the input goes back to what it was.
                ignoreAsrCallbacks.value = true
                shouldSendAfterAsrStop.value = false
                viewModel.updateInput(recordingInputSnapshot.value)
            } else {
                // The engine delivers the final text, then stops; the stop sends the input.
                shouldSendAfterAsrStop.value = true
            }
            if (hasStartedAsrSession.value) {
                asrEngine.stopASREngine()
            }
        }
    }

    // Rebuilt only when the messages list changes, not on every recomposition, such as while the
    // user types.
    val listItems = remember(uiState.messages) { buildAiChatListItems(uiState.messages) }
    val lastMessage = uiState.messages.lastOrNull()
    val itemContent = AiChatItemContent(listItems, lastMessage?.id, clipboardManager, context)

    // Older pages load while the user scrolls near the top.
    LaunchedEffect(listState) {
        snapshotFlow(ScrollStateSnapshot(listState)).collect(LoadOlderOnScrollCollector(viewModel))
    }
    // A new message, or a reply that grows while streaming, keeps the list at its end.
    LaunchedEffect(lastMessage?.id, lastMessage?.let { messageContentPreview(it.content).length }, lastMessage?.reasoning?.length) {
        // The keys restart this effect when a message is added or when the last message's visible
        // text or reasoning grows; a change that leaves both lengths the same does not scroll.
        if (listItems.isEmpty()) return@LaunchedEffect
        listState.scrollToItem(listItems.lastIndex)
        val layoutInfo = listState.layoutInfo
        val lastVisible = layoutInfo.visibleItemsInfo.lastOrNull() ?: return@LaunchedEffect
        // scrollToItem puts the top of the last item at the start of the viewport, so a tall reply
        // can still have its bottom hidden. For example, offset 0, size 1500 and viewportEndOffset
        // 1200 give an overflow of 300, and scrollBy moves down by 300 so the end of the reply
        // shows.
        val overflow = lastVisible.offset + lastVisible.size - layoutInfo.viewportEndOffset
        if (overflow > 0) {
            listState.scrollBy(overflow.toFloat())
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bgColor)
            .padding(top = contentPadding)
    ) {
        AiChatTopBar(
            title = uiState.title,
            subtitle = uiState.subtitle,
            serviceMode = uiState.serviceMode,
            onToggleServiceMode = viewModel::toggleServiceMode
        )
        // A null indication and a null interaction source mean the dismiss tap shows no ripple.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .clickable(
                    interactionSource = null,
                    indication = null
                ) {
                    // A tap on the list closes the keyboard and the attachment panel.
                    focusManager.clearFocus()
                    keyboardController?.hide()
                    viewModel.dismissAttachmentPanel()
                }
        ) {
            // The spinner shows only during a first load with no messages; once any message is
            // shown, loading older pages shows no spinner here.
            if (uiState.isLoadingHistory && uiState.messages.isEmpty()) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(28.dp),
                    color = themePurple,
                    strokeWidth = 2.5.dp
                )
            }
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Keys must be unique across the whole LazyColumn, and the fixed key of the
                // regenerate item shares that space with the message keys.
                items(
                    count = listItems.size,
                    key = { index -> listItems[index].key }
                ) { index ->
                    itemContent(this, index)
                }
                // A reply that failed can be asked for again.
                if (lastMessage != null &&
                    lastMessage.role == AiChatRole.ASSISTANT &&
                    lastMessage.sendFailureMessage != null &&
                    !uiState.isSending
                ) {
                    // Shown only when the newest message is an assistant reply with a failure
                    // message and nothing is being sent, so it disappears as soon as regeneration
                    // starts sending.
                    item(key = "regenerate") {
                        RegenerateAction(onClick = viewModel::regenerateLastReply)
                    }
                }
            }
        }
        // Suggestions are offered until the user has sent something.
        if (uiState.suggestions.isNotEmpty() && uiState.messages.none { it.role == AiChatRole.USER }) {
            SuggestionRow(
                suggestions = uiState.suggestions,
                enabled = !uiState.isSending,
                onClick = viewModel::sendSuggestion
            )
        }
        // Text and attachments come from the view model, and the input, voice and recording flags
        // come from the locals above; the callbacks write back to those same holders.
        AiChatComposer(
            value = uiState.inputText,
            isSending = uiState.isSending,
            attachmentExpanded = uiState.isAttachmentPanelVisible,
            pendingImages = uiState.pendingImages,
            pendingFiles = uiState.pendingFiles,
            isInputMode = isInputMode.value,
            isVoiceMode = isVoiceMode.value,
            isRecording = isRecording.value,
            willCancelRecording = willCancelRecording.value,
            onValueChange = viewModel::updateInput,
            onSendClick = viewModel::sendCurrentInput,
            onTapInput = {
                isInputMode.value = true
                viewModel.dismissAttachmentPanel()
            },
            onBlurInput = { isInputMode.value = false },
            onEnterVoiceMode = {
                isVoiceMode.value = true
                isInputMode.value = false
                focusManager.clearFocus()
                keyboardController?.hide()
                viewModel.dismissAttachmentPanel()
            },
            onEnterKeyboardMode = {
                isVoiceMode.value = false
                isInputMode.value = true
            },
            onToggleAttachment = {
                focusManager.clearFocus()
                keyboardController?.hide()
                viewModel.toggleAttachmentPanel()
            },
            onRecordingStart = onRecordingStart,
            onRecordingMove = { willCancel -> willCancelRecording.value = willCancel },
            onRecordingEnd = onRecordingEnd,
            onRemoveImage = viewModel::removePendingImage,
            onCameraClick = {
                requestAiChatCameraPermission(context.findActivity()) {
                    // The capture action gets the same cameraUri that the result callback of
                    // takePictureLauncher reads, so both refer to one URI.
                    CameraCaptureAction(context, takePictureLauncher, cameraUri).invoke()
                }
            },
            onGalleryClick = { galleryLauncher.launch("image/*") },
            onRemoveFile = viewModel::removePendingFile,
            onFileClick = { fileLauncher.launch(arrayOf("*/*")) }
        )
    }
}

/**
 * 语音识别结果写入输入框：每次结果都是本次录音至今的完整文本，接在录音前已有的输入之后。
 */
internal fun updateTranscriptionResult(
    viewModel: AiChatViewModel,
    recordingInputSnapshot: MutableState<String>,
    text: String,
) {
    // For example, with the snapshot "Note: " and the results "buy" and then "buy milk", the input
    // becomes "Note: buy" and then "Note: buy milk". The words are not doubled, because each
    // result replaces the text after the snapshot.
    viewModel.updateInput(recordingInputSnapshot.value + text)
}

/**
 * 录音松手后识别结束：发送识别出的内容。
 *
 * Runs only when the hold ended without cancelling. Nothing recognised leaves the input as it
 * was; a reply still streaming keeps the text in the keyboard input so it can be sent later.
 */
internal fun finishVoiceInputIfNeeded(
    viewModel: AiChatViewModel,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    context: Context,
    shouldSendAfterAsrStop: MutableState<Boolean>,
    isInputMode: MutableState<Boolean>,
    isVoiceMode: MutableState<Boolean>,
) {
    // The flag is cleared before any other check, so repeated stop callbacks after one release
    // send at most once.
    if (!shouldSendAfterAsrStop.value) return
    shouldSendAfterAsrStop.value = false
    val state = viewModel.uiState.value
    // Blank also covers input made only of spaces, such as a snapshot of spaces with nothing
    // recognised; the toast shows and nothing is sent.
    if (state.inputText.isBlank()) {
        Toast.makeText(context, "未识别到语音内容", Toast.LENGTH_SHORT).show()
        return
    }
    // Switching to keyboard mode leaves the recognised text in the input box rather than queueing
    // it.
    if (state.isSending) {
        isVoiceMode.value = false
        isInputMode.value = true
        return
    }
    // After sending, input mode is turned off and the focus and keyboard are released. Voice mode
    // stays on, so another hold can follow right away.
    viewModel.sendCurrentInput()
    isInputMode.value = false
    focusManager.clearFocus()
    keyboardController?.hide()
}

/**
 * The title block and the mode chip are both children of one Box, one centred and one aligned to
 * the end, so they overlap instead of sharing the width.
 */
@Composable
private fun AiChatTopBar(
    title: String,
    subtitle: String,
    serviceMode: AiChatServiceMode,
    onToggleServiceMode: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 16.dp, vertical = 10.dp)
    ) {
        Column(
            modifier = Modifier.align(Alignment.Center),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = title,
                color = Color(0xFF111827),
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = subtitle,
                color = Color(0xFF9CA3AF),
                fontSize = 11.sp
            )
        }
        // The chip shows which backend answers; a tap switches to the other one.
        Text(
            text = serviceMode.displayName,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFFF3F4F6))
                .clickable(onClick = onToggleServiceMode)
                .padding(horizontal = 8.dp, vertical = 3.dp),
            color = Color(0xFF6B7280),
            fontSize = 11.sp
        )
    }
}

/**
 * While a message is sending, the chips stay visible but ignore taps, because enabled is passed to
 * clickable.
 */
@Composable
private fun SuggestionRow(
    suggestions: List<String>,
    enabled: Boolean,
    onClick: (String) -> Unit,
) {
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        items(suggestions) { suggestion ->
            Text(
                text = suggestion,
                modifier = Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color.White)
                    .clickable(enabled = enabled) { onClick(suggestion) }
                    .padding(horizontal = 12.dp, vertical = 7.dp),
                color = Color(0xFF111827),
                fontSize = 13.sp
            )
        }
    }
}

/**
 * The Row fills the width while the chip keeps its own size at the start edge.
 */
@Composable
private fun RegenerateAction(onClick: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = "重新生成",
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(Color.White)
                .clickable(onClick = onClick)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            color = themePurple,
            fontSize = 13.sp
        )
    }
}
