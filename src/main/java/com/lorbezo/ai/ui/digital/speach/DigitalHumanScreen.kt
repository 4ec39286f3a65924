/*
 * Builds the screen where the user assembles a digital-human video from a photo or video, a cloned
 * voice and a script, then submits it for generation. Data lives in the view model's flows, which
 * are collected as Compose state. Local remembered states drive the sheets, dialogs and loading
 * overlays. Picked files are copied into the cache and handed to upload actions; videos are also
 * compressed first. Generation runs in a fixed order: validate the inputs, store them as pending
 * params, estimate points, then confirm. Confirming invokes an action built from those pending
 * params.
 */
package com.lorbezo.ai.ui.digital.speach

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lorbezo.ai.R
import com.lorbezo.ai.ui.compose.ConfirmDialog
import com.lorbezo.ai.ui.compose.LoadingDialog
import com.lorbezo.ai.ui.compose.extensions.clickableNoIndication
import com.lorbezo.ai.ui.compose.themePurple
import com.lorbezo.ai.ui.digital.speach.component.DigitalImageSampleDialog
import com.lorbezo.ai.ui.digital.speach.component.DigitalVideoSampleDialog
import com.lorbezo.ai.ui.digital.speach.component.VoicePlaybackPlayer
import com.lorbezo.ai.util.LogUtil
import com.lorbezo.ai.util.ToastUtil
import com.lorbezo.ai.util.VideoCompressManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val TAG = "DigitalHumanScreen"
/**
 * Compared with generateVideoError.code. A match calls onPointInsufficientRequired instead of
 * showing the server message as a toast.
 */
private const val CODE_POINTS_INSUFFICIENT = 1015021001

/**
 * 数字人视频制作页：选择形象（照片/视频）、声音和文案，预估积分后提交生成。
 *
 * 照片先上传，上传成功后弹出数字人协议，不同意则删除刚上传的照片；视频先经协议同意再上传。
 * 生成提交失败码 1015021001 交给 onPointInsufficientRequired 弹出积分不足弹窗。
 */
@Composable
fun DigitalHumanScreen(
    viewModel: DigitalHumanViewModel,
    onChooseMaterial: () -> Unit,
    onNavigateToCloneVoice: () -> Unit,
    onExit: () -> Unit,
    onViewGeneratedVideo: () -> Unit,
    onShowFullscreenVideo: (String, Bitmap?) -> Unit,
    onAgreementMediaRequest: (Int, Boolean) -> Unit,
    onAgreementRequestAction: (() -> Unit) -> Unit,
    onPointInsufficientRequired: () -> Unit,
    triggerUploadCard: Int,
    sourceScriptId: Int?,
    sourceInRecordPlan: Boolean,
    sourceScriptContent: String?,
    onPhotoTabSelected: (Boolean) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Each collectAsState ties recomposition to a view-model StateFlow, so the UI below always
    // reads the latest emitted value.
    val uploadedImageUrls by viewModel.uploadedImageUrls.collectAsState()
    val selectedImageIndex by viewModel.selectedImageIndex.collectAsState()
    val uploadedVideos by viewModel.uploadedVideos.collectAsState()
    val selectedVideoIndex by viewModel.selectedVideoIndex.collectAsState()
    val isUploading by viewModel.isUploading.collectAsState()
    val uploadError by viewModel.uploadError.collectAsState()
    val generateVideoError by viewModel.generateVideoError.collectAsState()
    val isGeneratingVideo by viewModel.isGeneratingVideo.collectAsState()
    val isEstimatingPoints by viewModel.isEstimatingPoints.collectAsState()
    val scriptText by viewModel.scriptText.collectAsState()
    val selectedVoiceUrl by viewModel.selectedVoiceUrl.collectAsState()
    val selectedAudioId by viewModel.selectedAudioId.collectAsState()

    // Saveable, so coming back from the clone-voice route keeps the chosen tab and prefill state.
    val isPhotoTabSelected = rememberSaveable { mutableStateOf(true) }
    val scriptPrefilled = rememberSaveable { mutableStateOf(false) }
    // These use plain remember, not rememberSaveable, so open sheets, dialogs and pending params
    // are dropped when the activity is recreated.
    val showImageSampleSheet = remember { mutableStateOf(false) }
    val showVideoSampleSheet = remember { mutableStateOf(false) }
    // Together with the next flag, this forms a handshake with the isUploading effect. This flag
    // says an album upload is waiting for its agreement. The next one records that isUploading has
    // actually turned true. Without the second flag, the effect's first run with isUploading false
    // would end the wait before any upload began.
    val shouldShowAgreementAfterUpload = remember { mutableStateOf(false) }
    val hasUploadStartedForAgreement = remember { mutableStateOf(false) }
    // Image urls present when the upload started; the new one is the selected url not among them.
    val imageUrlsBeforeUpload = remember { mutableStateOf<List<String>>(emptyList()) }
    val isVideoProcessing = remember { mutableStateOf(false) }
    // Holds validated inputs from the generate click until the points dialog is answered. Cancel,
    // dismiss and estimate failure reset it to null, and so does submitGenerateVideo.
    val pendingGenerateVideoParams = remember { mutableStateOf<GenerateVideoParams?>(null) }
    val estimatedConsumePoints = remember { mutableStateOf(0) }
    val showPointsEstimateDialog = remember { mutableStateOf(false) }
    // Null until a submit succeeds. The generating dialog then falls back to the live estimate.
    val generateEstimateMinutes = remember { mutableStateOf<Long?>(null) }
    val showGenerateDialog = remember { mutableStateOf(false) }
    // (index, isVideo) of the media the user asked to delete.
    val mediaDeleteTarget = remember { mutableStateOf<Pair<Int, Boolean>?>(null) }
    val showVoiceDeleteDialog = remember { mutableStateOf(false) }

    // Remembered so the same wrapper instances survive recomposition. The error toast is keyed on
    // context so it always uses the current one.
    val setVideoProcessing = remember { VideoProcessingSetter(isVideoProcessing) }
    val showVideoError = remember(context) { ShowVideoErrorToast(context) }
    val openSampleSheet = remember {
        SampleSheetAction(isPhotoTabSelected, showImageSampleSheet, showVideoSampleSheet)
    }

    // A null uri means the picker was cancelled. The copy runs on the IO dispatcher, and execution
    // then resumes on the main dispatcher for the toast and upload.
    val pickImageLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            val path = withContext(Dispatchers.IO) { copyUriToCache(context, uri, "jpg") }
            if (path == null) {
                ToastUtil.showShortMessage(context, "图片读取失败，请重试")
                return@launch
            }
            AlbumPickerUploadAction(
                context,
                viewModel,
                path,
                shouldShowAgreementAfterUpload,
                hasUploadStartedForAgreement
            ).run()
        }
    }
    val pickVideoLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            // The processing overlay is switched on before the copy and compression. It is cleared
            // on both the success and failure paths before anything else is shown.
            setVideoProcessing(true)
            try {
                // 复制到缓存并把短边压到 1080，同意协议后再上传
                val path = withContext(Dispatchers.IO) {
                    // Each failure is thrown with a user-facing message, so the catch block can
                    // pass the exception straight to showVideoError.
                    val copied = copyUriToCache(context, uri, "mp4")
                        ?: throw IllegalStateException("视频读取失败，请重试")
                    VideoCompressManager.compressShortSideTo1080(context, copied)?.absolutePath
                        ?: throw IllegalStateException("视频处理失败")
                }
                // Cleared before the agreement request, so the loading overlay is gone before the
                // agreement UI appears.
                setVideoProcessing(false)
                onAgreementRequestAction(UploadVideoAction(viewModel, path))
            } catch (e: Exception) {
                LogUtil.e(TAG, "视频处理失败: ${e.message}", e)
                setVideoProcessing(false)
                showVideoError(e)
            }
        }
    }

    LaunchedEffect(Unit) {
        // Runs once each time the screen enters composition. Whether anything reloads is left to
        // refreshPageIfNeeded.
        viewModel.refreshPageIfNeeded()
    }
    LaunchedEffect(sourceScriptContent) {
        // A script passed in fills an empty text box once.
        if (!scriptPrefilled.value && !sourceScriptContent.isNullOrBlank()) {
            scriptPrefilled.value = true
            if (viewModel.scriptText.value.isBlank()) viewModel.updateScriptText(sourceScriptContent)
        }
    }
    LaunchedEffect(isPhotoTabSelected.value) {
        // Also fires on first composition, so the caller learns the initial tab as well as each
        // change.
        onPhotoTabSelected(isPhotoTabSelected.value)
    }
    LaunchedEffect(triggerUploadCard) {
        // Zero or less is ignored. Because the effect is keyed on the value, only a new value
        // reopens the sheet; repeating the same number does nothing.
        if (triggerUploadCard > 0) openSampleSheet()
    }
    // After an album upload finishes, the agreement dialog asks about the newly uploaded image.
    LaunchedEffect(isUploading) {
        // Only album uploads set this flag, so other uploads never trigger the agreement.
        if (!shouldShowAgreementAfterUpload.value) return@LaunchedEffect
        if (isUploading) {
            hasUploadStartedForAgreement.value = true
            // Snapshot taken when the upload starts. The selected url counts as new only if it is
            // missing from this list.
            imageUrlsBeforeUpload.value = viewModel.uploadedImageUrls.value
        } else if (hasUploadStartedForAgreement.value) {
            shouldShowAgreementAfterUpload.value = false
            hasUploadStartedForAgreement.value = false
            val index = viewModel.selectedImageIndex.value
            val url = viewModel.uploadedImageUrls.value.getOrNull(index)
            // Example: before the upload the urls are [a, b]. Afterwards they are [a, b, c] and
            // the selected index is 2, so c is new and the request goes out for index 2. If the
            // upload failed and index 1 (b) is still selected, no request is made.
            if (url != null && url !in imageUrlsBeforeUpload.value) {
                onAgreementMediaRequest(index, false)
            }
        }
    }
    LaunchedEffect(uploadError) {
        val error = uploadError ?: return@LaunchedEffect
        ToastUtil.showShortMessage(context, error)
        // Cleared after showing, so the next error with the same text still counts as a change and
        // triggers the effect again.
        viewModel.clearUploadError()
    }
    LaunchedEffect(generateVideoError) {
        val error = generateVideoError ?: return@LaunchedEffect
        if (error.code == CODE_POINTS_INSUFFICIENT) {
            onPointInsufficientRequired()
        } else {
            ToastUtil.showShortMessage(context, error.message.ifBlank { "视频生成提交失败" })
        }
        viewModel.clearGenerateVideoError()
    }

    val isPhoto = isPhotoTabSelected.value
    // Recomputed on every recomposition from the current script. The second argument is true on
    // the video tab.
    val estimateMinutes = viewModel.estimateGenerateMinutes(scriptText, !isPhoto)

    // Checks run in order: media, then voice, then script. Only the first missing input shows a
    // toast, and nothing is submitted.
    val onGenerateClick: () -> Unit = {
        val mediaUrl = if (isPhoto) {
            uploadedImageUrls.getOrNull(selectedImageIndex)
        } else {
            uploadedVideos.getOrNull(selectedVideoIndex)?.mediaUrl
        }
        val audioId = selectedAudioId
        when {
            mediaUrl.isNullOrBlank() ->
                ToastUtil.showShortMessage(context, if (isPhoto) "请先上传形象照片" else "请先上传形象视频")
            audioId.isNullOrBlank() -> ToastUtil.showShortMessage(context, "请先克隆声音")
            scriptText.isBlank() -> ToastUtil.showShortMessage(context, "请输入文案")
            else -> {
                // The estimate is captured at click time, so later edits to the script do not
                // change the minutes shown after this submit.
                pendingGenerateVideoParams.value = GenerateVideoParams(
                    audioId = audioId,
                    mediaUrl = mediaUrl,
                    text = scriptText,
                    scriptId = sourceScriptId,
                    estimateMinutes = estimateMinutes
                )
                viewModel.estimatePoints(
                    mediaUrl = mediaUrl,
                    text = scriptText,
                    onSuccess = SetEstimatedPointsAndShowDialog(estimatedConsumePoints, showPointsEstimateDialog),
                    onFailure = {
                        pendingGenerateVideoParams.value = null
                        ToastUtil.showShortMessage(context, "积分预估失败，请稍后重试")
                    }
                )
            }
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            // The form scrolls and takes all the remaining height, which keeps the generate button
            // pinned below it.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp)
            ) {
                SectionCard(title = "选择形象") {
                    MediaTabRow(
                        isPhotoSelected = isPhoto,
                        onSelect = { isPhotoTabSelected.value = it }
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    if (isPhoto) {
                        MediaRow(
                            uploadText = "上传照片",
                            itemCount = uploadedImageUrls.size,
                            onUploadClick = openSampleSheet
                        ) { index ->
                            ImageMediaItem(
                                url = uploadedImageUrls[index],
                                selected = index == selectedImageIndex,
                                onClick = { viewModel.selectImage(index) },
                                onDelete = { mediaDeleteTarget.value = index to false }
                            )
                        }
                    } else {
                        MediaRow(
                            uploadText = "上传视频",
                            itemCount = uploadedVideos.size,
                            onUploadClick = openSampleSheet
                        ) { index ->
                            val item = uploadedVideos[index]
                            VideoMediaItem(
                                item = item,
                                selected = index == selectedVideoIndex,
                                onClick = { viewModel.selectVideo(index) },
                                onPlay = onShowFullscreenVideo,
                                onDelete = { mediaDeleteTarget.value = index to true }
                            )
                        }
                    }
                }

                SectionCard(title = "选择声音") {
                    // Copied to a local val so the null check smart-casts for VoicePlaybackPlayer.
                    val voiceUrl = selectedVoiceUrl
                    if (voiceUrl.isNullOrBlank()) {
                        CloneVoiceCard(onClick = onNavigateToCloneVoice)
                    } else {
                        VoicePlaybackPlayer(
                            audioUrl = voiceUrl,
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(Color(0xFFF5F6F9)),
                            onDelete = { showVoiceDeleteDialog.value = true }
                        )
                    }
                }

                SectionCard(
                    title = "输入文案",
                    action = "素材",
                    onActionClick = onChooseMaterial
                ) {
                    ScriptInput(
                        text = scriptText,
                        onTextChange = viewModel::updateScriptText
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Row(modifier = Modifier.fillMaxWidth()) {
                        Text(
                            text = if (scriptText.isBlank()) "" else "预计生成时间约${estimateMinutes}分钟",
                            color = Color(0xFF888DA1),
                            fontSize = 12.sp,
                            modifier = Modifier.weight(1f)
                        )
                        Text(
                            text = "${scriptText.length}/${DigitalHumanViewModel.MAX_SCRIPT_LENGTH}",
                            color = Color(0xFF888DA1),
                            fontSize = 12.sp
                        )
                    }
                }
                Spacer(modifier = Modifier.height(16.dp))
            }

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 16.dp)
                    .height(48.dp)
                    .clip(CircleShape)
                    .background(Brush.horizontalGradient(listOf(Color(0xFF8B3DFF), Color(0xFF6D14E0))))
                    .clickableNoIndication(enabled = !isGeneratingVideo && !isEstimatingPoints) {
                        onGenerateClick()
                    },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "生成视频",
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }

        if (showImageSampleSheet.value) {
            DigitalImageSampleDialog(
                onDismiss = { showImageSampleSheet.value = false },
                onConfirm = {
                    showImageSampleSheet.value = false
                    pickImageLauncher.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                    )
                },
                confirmText = "我已知晓，上传图片"
            )
        }
        if (showVideoSampleSheet.value) {
            DigitalVideoSampleDialog(
                onDismiss = { showVideoSampleSheet.value = false },
                onUploadClick = {
                    showVideoSampleSheet.value = false
                    pickVideoLauncher.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly)
                    )
                }
            )
        }
    }

    val params = pendingGenerateVideoParams.value
    // Rebuilt whenever the pending params change. It is null when nothing is pending, so
    // confirming then does nothing.
    val submitGenerate = if (params == null) null else remember(params) {
        SubmitGenerateVideoAction(
            params,
            viewModel,
            sourceInRecordPlan,
            pendingGenerateVideoParams,
            generateEstimateMinutes,
            showGenerateDialog
        )
    }
    ConfirmDialog(
        visible = showPointsEstimateDialog.value,
        title = "生成视频",
        subtitle = "本次生成预计消耗${estimatedConsumePoints.value}积分，确定生成吗？",
        leftButtonText = "取消",
        rightButtonText = "确定",
        onLeftClick = {
            showPointsEstimateDialog.value = false
            pendingGenerateVideoParams.value = null
        },
        onRightClick = {
            showPointsEstimateDialog.value = false
            submitGenerate?.invoke()
        },
        onDismissRequest = {
            showPointsEstimateDialog.value = false
            pendingGenerateVideoParams.value = null
        }
    )
    ConfirmDialog(
        visible = showGenerateDialog.value,
        title = "视频生成中",
        subtitle = "预计${generateEstimateMinutes.value ?: estimateMinutes}分钟内生成完成，可在“我的作品”中查看",
        leftButtonText = "我知道了",
        rightButtonText = "查看作品",
        onLeftClick = {
            showGenerateDialog.value = false
            onExit()
        },
        onRightClick = {
            showGenerateDialog.value = false
            onViewGeneratedVideo()
        },
        onDismissRequest = { showGenerateDialog.value = false }
    )
    ConfirmDialog(
        visible = mediaDeleteTarget.value != null,
        title = "确定删除该形象吗？",
        leftButtonText = "取消",
        rightButtonText = "删除",
        onLeftClick = { mediaDeleteTarget.value = null },
        onRightClick = {
            mediaDeleteTarget.value?.let { (index, isVideo) ->
                if (isVideo) viewModel.deleteVideo(index) else viewModel.deleteImage(index)
            }
            mediaDeleteTarget.value = null
        },
        onDismissRequest = { mediaDeleteTarget.value = null }
    )
    ConfirmDialog(
        visible = showVoiceDeleteDialog.value,
        title = "确定删除该声音吗？",
        leftButtonText = "取消",
        rightButtonText = "删除",
        onLeftClick = { showVoiceDeleteDialog.value = false },
        onRightClick = {
            showVoiceDeleteDialog.value = false
            viewModel.deleteSelectedVoice()
        },
        onDismissRequest = { showVoiceDeleteDialog.value = false }
    )
    LoadingDialog(visible = isVideoProcessing.value, title = "视频处理中...")
    // Hidden while a video is processing, so the two loading overlays never show at the same time.
    LoadingDialog(visible = isUploading && !isVideoProcessing.value, title = "上传中...")
    LoadingDialog(visible = isEstimatingPoints || isGeneratingVideo, title = "提交中...")
}

/**
 * 提交生成：消费待确认的参数并调用 generateVideo。提交成功后，来自拍摄计划的脚本从计划中移除，
 * 再以参数里的预计时长弹出“生成中”弹窗；失败由页面通过 generateVideoError 处理。
 */
internal fun submitGenerateVideo(
    viewModel: DigitalHumanViewModel,
    sourceInRecordPlan: Boolean,
    pendingGenerateVideoParams: MutableState<GenerateVideoParams?>,
    generateEstimateMinutes: MutableState<Long?>,
    showGenerateDialog: MutableState<Boolean>,
    params: GenerateVideoParams,
) {
    // Cleared before the call, so the pending params are consumed whether or not generation
    // succeeds.
    pendingGenerateVideoParams.value = null
    viewModel.generateVideo(
        audioId = params.audioId,
        mediaUrl = params.mediaUrl,
        text = params.text,
        scriptId = params.scriptId
    ) {
        // Runs only in the success callback. The script leaves the record plan only when the
        // screen was opened from the plan and the script has an id.
        if (sourceInRecordPlan && params.scriptId != null) {
            viewModel.removeScriptFromRecordPlan(params.scriptId)
        }
        // Set before the dialog is shown, so its subtitle reads the minutes of this submit rather
        // than the fallback estimate.
        generateEstimateMinutes.value = params.estimateMinutes
        showGenerateDialog.value = true
    }
}

/** Copies a picked item into the cache so the croppers and the uploader get a plain file path. */
private fun copyUriToCache(context: Context, uri: Uri, extension: String): String? {
    return runCatching {
        val dir = File(context.cacheDir, "digital_human_pick").apply { mkdirs() }
        // The file name uses the current millisecond time, so repeated picks do not overwrite each
        // other's cache files.
        val out = File(dir, "pick_${System.currentTimeMillis()}.$extension")
        // Because runCatching's lambda is inline, this return leaves copyUriToCache itself with
        // null when the resolver gives no stream.
        val input = context.contentResolver.openInputStream(uri) ?: return null
        input.use { stream -> out.outputStream().use { stream.copyTo(it) } }
        // An empty copy gives null, so callers treat a zero-byte file the same as a failed read.
        out.takeIf { it.length() > 0 }?.absolutePath
    }.onFailure {
        // Any exception is logged, and getOrNull then turns it into a null result.
        LogUtil.e(TAG, "复制所选文件失败: ${it.message}", it)
    }.getOrNull()
}

private fun formatDuration(durationMs: Long): String {
    // Example: 125000 ms gives 125 seconds, shown as "02:05". Negative input is clamped to
    // "00:00". At 6000 seconds the minutes field grows wider than two digits: "100:00".
    val totalSeconds = (durationMs / 1000).coerceAtLeast(0)
    return String.format("%02d:%02d", totalSeconds / 60, totalSeconds % 60)
}

@Composable
private fun SectionCard(
    title: String,
    action: String? = null,
    onActionClick: () -> Unit = {},
    content: @Composable () -> Unit
) {
    Column(
        modifier = Modifier
            .padding(top = 12.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White)
            .padding(12.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The title takes the leftover width, which pushes the optional action text to the
            // right edge.
            Text(
                text = title,
                color = Color(0xFF111B43),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.weight(1f)
            )
            if (action != null) {
                Text(
                    text = action,
                    color = themePurple,
                    fontSize = 14.sp,
                    modifier = Modifier.clickableNoIndication(onClick = onActionClick)
                )
            }
        }
        Spacer(modifier = Modifier.height(10.dp))
        content()
    }
}

@Composable
private fun MediaTabRow(
    isPhotoSelected: Boolean,
    onSelect: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(CircleShape)
            .background(Color(0xFFF5F6F9))
            .padding(3.dp)
    ) {
        // Only the Photo entry counts as the photo tab. Any other entry gets the video label and
        // reports false to onSelect.
        DigitalHumanTab.entries.forEach { tab ->
            val isPhotoTab = tab == DigitalHumanTab.Photo
            val selected = isPhotoTab == isPhotoSelected
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(32.dp)
                    .clip(CircleShape)
                    .background(if (selected) Color.White else Color.Transparent)
                    .clickableNoIndication { onSelect(isPhotoTab) },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = if (isPhotoTab) "照片数字人" else "视频数字人",
                    color = if (selected) themePurple else Color(0xFF888DA1),
                    fontSize = 14.sp,
                    fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal
                )
            }
        }
    }
}

@Composable
private fun MediaRow(
    uploadText: String,
    itemCount: Int,
    onUploadClick: () -> Unit,
    item: @Composable (Int) -> Unit
) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The upload tile always comes first under a fixed key, ahead of the media items.
        item(key = "upload") {
            Column(
                modifier = Modifier
                    .width(72.dp)
                    .height(128.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFF5F6F9))
                    .clickableNoIndication(onClick = onUploadClick),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Image(
                    painter = painterResource(id = R.mipmap.icon_add),
                    contentDescription = uploadText,
                    modifier = Modifier.size(24.dp)
                )
                Spacer(modifier = Modifier.height(6.dp))
                Text(text = uploadText, color = Color(0xFF888DA1), fontSize = 12.sp)
            }
        }
        // Builds the list of indices 0 until itemCount (for example, 3 gives [0, 1, 2]). Each
        // index is handed to the caller's slot, which looks up its own list.
        itemsIndexed(List(itemCount) { it }) { index, _ -> item(index) }
    }
}

@Composable
private fun MediaFrame(
    selected: Boolean,
    onClick: () -> Unit,
    onDelete: () -> Unit,
    content: @Composable BoxScope.() -> Unit
) {
    Box(
        modifier = Modifier
            .width(72.dp)
            .height(128.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFFEDEEF2))
            .border(
                width = 2.dp,
                color = if (selected) themePurple else Color.Transparent,
                shape = RoundedCornerShape(8.dp)
            )
            .clickableNoIndication(onClick = onClick)
    ) {
        content()
        // Drawn after the content, so the delete icon sits above the image or cover. It also has
        // its own click target, separate from the frame's select click.
        Image(
            painter = painterResource(id = R.mipmap.ic_digital_delete),
            contentDescription = "删除",
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(4.dp)
                .size(18.dp)
                .clickableNoIndication(onClick = onDelete)
        )
    }
}

@Composable
private fun ImageMediaItem(
    url: String,
    selected: Boolean,
    onClick: () -> Unit,
    onDelete: () -> Unit
) {
    MediaFrame(selected = selected, onClick = onClick, onDelete = onDelete) {
        AsyncImage(
            model = url,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
    }
}

@Composable
private fun VideoMediaItem(
    item: DigitalHumanImageOrVideoItem,
    selected: Boolean,
    onClick: () -> Unit,
    onPlay: (String, Bitmap?) -> Unit,
    onDelete: () -> Unit
) {
    val url = item.mediaUrl.orEmpty()
    // Keyed on the url, so the preview reloads when the url changes. It stays null while loading
    // and whenever the url is blank.
    val preview by produceState<VideoPreviewData?>(initialValue = null, url) {
        value = if (url.isBlank()) null else VideoPreviewLoader(url).load()
    }
    MediaFrame(selected = selected, onClick = onClick, onDelete = onDelete) {
        val cover = preview?.coverBitmap
        if (cover != null) {
            Image(
                bitmap = cover.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
        Image(
            painter = painterResource(id = R.mipmap.ic_audio_icon_play),
            contentDescription = "播放",
            modifier = Modifier
                .align(Alignment.Center)
                .size(28.dp)
                .clickableNoIndication {
                    // Does nothing for a blank url. The cover may still be null if the preview has
                    // not loaded.
                    if (url.isNotBlank()) onPlay(url, preview?.coverBitmap)
                }
        )
        // Prefers the duration from the loaded preview and falls back to the item's own value. The
        // label is shown only when the duration is positive.
        val durationMs = preview?.durationMs ?: item.duration
        if (durationMs != null && durationMs > 0) {
            Text(
                text = formatDuration(durationMs),
                color = Color.White,
                fontSize = 10.sp,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(4.dp)
            )
        }
    }
}

@Composable
private fun CloneVoiceCard(onClick: () -> Unit) {
    // The whole row is one click target that leads to voice cloning.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFFF5F6F9))
            .clickableNoIndication(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "克隆我的声音",
                color = Color(0xFF111B43),
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = "朗读一段文字，即可用你的声音生成视频",
                color = Color(0xFF888DA1),
                fontSize = 12.sp
            )
        }
        Text(text = "去克隆", color = themePurple, fontSize = 14.sp)
    }
}

@Composable
private fun ScriptInput(
    text: String,
    onTextChange: (String) -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 160.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFFF5F6F9))
            .padding(12.dp)
    ) {
        // The Box stacks the placeholder under the text field. It shows only while the text is
        // exactly empty, so whitespace hides it.
        if (text.isEmpty()) {
            Text(text = "请输入或粘贴视频文案", color = Color(0xFFB4B8C6), fontSize = 14.sp)
        }
        BasicTextField(
            value = text,
            onValueChange = onTextChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = Color(0xFF111B43), fontSize = 14.sp, lineHeight = 22.sp)
        )
    }
}
