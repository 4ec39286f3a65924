/*
 * Shows the clone-voice recording screen: a script to read aloud, reminder text and a recorder,
 * all fed from CloneVoiceViewModel flows. A finished recording's path goes to
 * viewModel.uploadVoice while a progress dialog runs. Local remembered state ties upload status
 * and errors to the two dialogs. An error whose code matches the content-mismatch code opens a
 * confirm dialog that can restart the recorder. Any other error goes to onUploadFailure.
 */
package com.lorbezo.ai.ui.digital.speach

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorbezo.ai.ui.compose.ConfirmDialog
import com.lorbezo.ai.ui.digital.speach.component.DigitalAudioRecorder
import com.lorbezo.ai.ui.digital.speach.component.DigitalProgressLoadingDialog
import com.lorbezo.ai.util.NoiseReductionSettings
import com.lorbezo.ai.util.ToastUtil
import kotlinx.coroutines.delay

/**
 * Entry point that wires the view model to the stateless CloneVoiceContent and owns the progress
 * and mismatch dialogs; onUploadFailure defaults to a no-op.
 */
@Composable
fun CloneVoiceScreen(
    viewModel: CloneVoiceViewModel,
    onUploadSuccess: () -> Unit,
    onUploadFailure: (code: Int?, message: String) -> Unit = { _, _ -> },
) {
    val context = LocalContext.current
    val uploadError by viewModel.voiceUploadError.collectAsState()
    val isUploading by viewModel.isVoiceUploading.collectAsState()
    val audioText by viewModel.audioText.collectAsState()
    val minRecordSeconds by viewModel.minRecordSeconds.collectAsState()
    val maxRecordSeconds by viewModel.maxRecordSeconds.collectAsState()
    val warmReminderTitle by viewModel.warmReminderTitle.collectAsState()
    val warmReminderContent by viewModel.warmReminderContent.collectAsState()

    var showUploadProgress by remember { mutableStateOf(false) }
    var uploadDisplayProgress by remember { mutableStateOf(0f) }
    // Set only once isUploading has been seen true for the current upload, so the dialog is not
    // closed before the upload has started reporting.
    var hasSeenUploadingTrue by remember { mutableStateOf(false) }
    var showContentMismatchDialog by remember { mutableStateOf(false) }
    var contentMismatchDialogTitle by remember { mutableStateOf(DEFAULT_CONTENT_MISMATCH_TEXT) }
    // Bumped once per confirmed mismatch and passed on as the recorder's externalRestartTrigger.
    var restartRecordTrigger by remember { mutableStateOf(0) }

    // Runs whenever the error value changes; a null error does nothing, and each non-null one is
    // routed and then cleared through clearVoiceUploadError.
    LaunchedEffect(uploadError) {
        val error = uploadError ?: return@LaunchedEffect
        if (error.code == ERROR_CODE_CONTENT_MISMATCH) {
            // A blank server message falls back to the default mismatch text.
            contentMismatchDialogTitle = error.message.ifBlank { DEFAULT_CONTENT_MISMATCH_TEXT }
            showContentMismatchDialog = true
        } else {
            onUploadFailure(error.code, error.message)
        }
        viewModel.clearVoiceUploadError()
    }

    // Advance the estimated progress up to 94% while the loading dialog is shown
    LaunchedEffect(showUploadProgress) {
        if (!showUploadProgress) return@LaunchedEffect
        // Fifty steps of 100 ms take the bar to 94% in about five seconds; the final 6% is left
        // for the completion effect.
        repeat(50) { step ->
            if (showUploadProgress) {
                delay(100)
                // Step 0 gives 1/50 = 0.02, scaled to 0.0188; step 49 gives 1.0, scaled to 0.94.
                val eased = (step + 1) / 50f
                // maxOf keeps the bar from moving backwards if the value was already raised, for
                // example to 1f on completion.
                uploadDisplayProgress = maxOf(uploadDisplayProgress, eased * 0.94f)
            }
        }
    }
    // Keyed on both values so that a false-to-true-to-false sequence of isUploading while the
    // dialog is shown is treated as the end of the upload.
    LaunchedEffect(isUploading, showUploadProgress) {
        if (!showUploadProgress) return@LaunchedEffect
        if (isUploading) {
            hasSeenUploadingTrue = true
        } else if (hasSeenUploadingTrue) {
            uploadDisplayProgress = 1f
            // Holds the full bar on screen for 160 ms before hiding the dialog and resetting the
            // flag for the next upload.
            delay(160)
            showUploadProgress = false
            hasSeenUploadingTrue = false
        }
    }

    CloneVoiceContent(
        audioText = audioText,
        warmReminderTitle = warmReminderTitle,
        warmReminderContent = warmReminderContent,
        minRecordSeconds = minRecordSeconds,
        maxRecordSeconds = maxRecordSeconds,
        restartRecordTrigger = restartRecordTrigger,
        noiseReductionEnabled = NoiseReductionSettings.isEnabled(),
        onRecordCompleted = { audioPath ->
            if (!isUploading) {
                showUploadProgress = true
                uploadDisplayProgress = 0f
                hasSeenUploadingTrue = false
                // The success lambda shows a short toast and then calls onUploadSuccess.
                viewModel.uploadVoice(audioPath) {
                    ToastUtil.showShortMessage(context, "声音上传成功")
                    onUploadSuccess()
                }
            }
        },
    )

    // Its visibility and value come only from the local estimate above, not from real upload byte
    // counts.
    DigitalProgressLoadingDialog(
        isVisible = showUploadProgress,
        progress = uploadDisplayProgress,
        message = "校验中，请稍等...",
    )
    ConfirmDialog(
        visible = showContentMismatchDialog,
        onDismissRequest = { showContentMismatchDialog = false },
        title = contentMismatchDialogTitle,
        leftButtonText = "取消",
        rightButtonText = "确定",
        onLeftClick = { showContentMismatchDialog = false },
        onRightClick = {
            showContentMismatchDialog = false
            restartRecordTrigger += 1
        },
    )
}

private const val ERROR_CODE_CONTENT_MISMATCH = 1015021002
private const val DEFAULT_CONTENT_MISMATCH_TEXT = "朗读内容不匹配，请按提供的文案朗读"

/**
 * Stateless layout that takes every value as a parameter, so the preview can render it without a
 * view model.
 */
@Composable
private fun CloneVoiceContent(
    audioText: String,
    warmReminderTitle: String,
    warmReminderContent: String,
    minRecordSeconds: Int,
    maxRecordSeconds: Int,
    restartRecordTrigger: Int = 0,
    noiseReductionEnabled: Boolean = false,
    onRecordCompleted: (String) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 12.dp, vertical = 12.dp),
    ) {
        // weight(1f) lets the script and reminders scroll inside the space left above the
        // recorder, which stays pinned at the bottom.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        color = Color.White,
                        shape = RoundedCornerShape(10.dp),
                    )
                    .border(
                        width = 2.dp,
                        brush = Brush.horizontalGradient(listOf(Color(0xFF7514FF), Color(0xFFFF51F0))),
                        shape = RoundedCornerShape(10.dp),
                    )
                    .padding(horizontal = 16.dp, vertical = 36.dp),
            ) {
                Text(
                    text = audioText,
                    color = Color(0xFF1B243E),
                    fontSize = 18.sp,
                    lineHeight = 30.sp,
                )
            }

            Spacer(modifier = Modifier.height(40.dp))

            Column(
                modifier = Modifier.padding(horizontal = 20.dp),
            ) {
                Text(
                    text = warmReminderTitle,
                    color = Color(0xFF111B43),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = warmReminderContent,
                    color = Color.Black,
                    fontSize = 14.sp,
                    lineHeight = 28.sp,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        // minSeconds and maxSeconds come directly from the view model's flows, and the completed
        // audio path is handed up unchanged through onRecordCompleted.
        DigitalAudioRecorder(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 50.dp),
            minSeconds = minRecordSeconds,
            maxSeconds = maxRecordSeconds,
            externalRestartTrigger = restartRecordTrigger,
            noiseReductionEnabled = noiseReductionEnabled,
            onRecordCompleted = onRecordCompleted,
        )
    }
}

/**
 * Renders only the content with fixed sample text and 10 to 60 second limits; the upload dialogs
 * are not part of it.
 */
@Preview
@Composable
private fun CloneVoiceScreenPreview() {
    CloneVoiceContent(
        audioText = "我正在复刻我的声音，录制10秒左右就可以了。现在周围环境安静无杂音，我状态放松，表达自然流畅，录制时情绪风格统一。",
        warmReminderTitle = "温馨提示",
        warmReminderContent = "1.录制过程中，请保持环境安静。\n2.请按文字内容、正常语速朗读。\n3.请按期望的语气朗读，语气也会被克隆。\n4.首次克隆声音免费，之后每次克隆消耗80积分。",
        minRecordSeconds = 10,
        maxRecordSeconds = 60,
        onRecordCompleted = {},
    )
}
