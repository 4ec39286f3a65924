/*
 * Records a voice clip by driving a remembered VoiceRecorder and passing its state to
 * DigitalAudioRecorderUi. The button callbacks and a permission launcher start, pause, resume,
 * restart or finish the recorder. Each success moves uiState between Idle, Recording and Paused,
 * and every failure goes through one reset path. A coroutine keyed on uiState counts seconds only
 * while Recording and opens a retry dialog at the maximum. The done button requires the minimum
 * before it hands the recorder's result string to the caller, and helpers build a MediaRecorder
 * for the API level and a timestamped cache file.
 */
package com.lorbezo.ai.ui.digital.speach.component

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.lorbezo.ai.ui.compose.ConfirmDialog
import com.lorbezo.ai.util.ToastUtil
import java.io.File
import kotlinx.coroutines.delay

/**
 * 声音录制控件，具备完整的录制状态机与权限处理流程。
 * @param modifier 自定义布局修饰符，用于控制控件的尺寸与位置。
 * @param minSeconds 允许完成录制的最短时长（单位：秒）。
 * @param maxSeconds 允许录制的最长时长（单位：秒）。
 * @param externalRestartTrigger 外部请求重新录制的触发值，大于 0 时生效。
 * @param noiseReductionEnabled 是否启用降噪。
 * @param onRecordCompleted 录制完成后的回调，提供录制结果。
 */
@Composable
fun DigitalAudioRecorder(
    modifier: Modifier = Modifier,
    minSeconds: Int = DEFAULT_MIN_SECONDS,
    maxSeconds: Int = DEFAULT_MAX_SECONDS,
    externalRestartTrigger: Int = 0,
    noiseReductionEnabled: Boolean = false,
    onRecordCompleted: (String) -> Unit
) {
    val context = LocalContext.current
    // 当前可视化和录制状态
    var uiState by remember { mutableStateOf(RecorderVisualState.Idle) }
    // 已录制的秒数
    var recordedSeconds by remember { mutableStateOf(0) }
    var showRetryDialog by remember { mutableStateOf(false) }
    var retryDialogTitle by remember { mutableStateOf("") }
    // The recorder is built once with the application context, so recompositions keep the same
    // instance; only the DisposableEffect below cancels it.
    val voiceRecorder = remember { VoiceRecorder(context.applicationContext) }
    // 监听最新的配置参数
    val latestMinSeconds by rememberUpdatedState(minSeconds)
    val latestMaxSeconds by rememberUpdatedState(maxSeconds)
    val latestNoiseReductionEnabled by rememberUpdatedState(noiseReductionEnabled)

    // 录制出错时取消录制、重置状态并提示用户。
    fun handleRecordFailed() {
        voiceRecorder.cancelRecording()
        uiState = RecorderVisualState.Idle
        recordedSeconds = 0
        ToastUtil.showShortMessage(context, "声音录制失败，请重试")
    }

    // 开始录制并重置计时。
    fun startRecording() {
        // The count and state change only after the recorder reports success, so a failed start
        // never shows Recording.
        voiceRecorder.startRecording(latestNoiseReductionEnabled)
            .onSuccess {
                recordedSeconds = 0
                uiState = RecorderVisualState.Recording
            }
            .onFailure {
                handleRecordFailed()
            }
    }

    // 释放录音资源。
    DisposableEffect(Unit) {
        // This runs when the composable leaves composition, so any recording in progress is
        // cancelled with it.
        onDispose { voiceRecorder.cancelRecording() }
    }

    // 根据录制状态运行累积时长的计时器。
    LaunchedEffect(uiState) {
        // Because the effect is keyed on uiState, moving to Paused or Idle cancels this coroutine
        // and returning to Recording starts a fresh one; pausing stops the count while
        // recordedSeconds keeps its value.
        if (uiState != RecorderVisualState.Recording) return@LaunchedEffect

        // Each new coroutine waits a full second before its first tick, so a partial second before
        // a pause is lost: pausing at 4.7 s leaves the count at 4, and it reaches 5 one second
        // after resuming.
        delay(1000)
        while (true) {
            recordedSeconds += 1
            // With the default of 60, the 60th tick cancels the recording, returns to Idle and
            // opens the retry dialog; the break ends the loop at once.
            if (recordedSeconds >= latestMaxSeconds) {
                voiceRecorder.cancelRecording()
                uiState = RecorderVisualState.Idle
                retryDialogTitle = "录制语速过慢，请重新录制"
                showRetryDialog = true
                break
            }
            delay(1000)
        }
    }

    // 允许父级组件通过触发值请求重置录音流程。
    LaunchedEffect(externalRestartTrigger) {
        // Zero is the default and means no request, and only a changed value relaunches this
        // effect. If the state was already Recording, the timer keeps its coroutine and simply
        // counts on from the reset 0.
        if (externalRestartTrigger > 0) {
            voiceRecorder.cancelRecording()
            recordedSeconds = 0
            voiceRecorder.startRecording(latestNoiseReductionEnabled)
                .onSuccess {
                    uiState = RecorderVisualState.Recording
                }
                .onFailure {
                    handleRecordFailed()
                }
        }
    }

    // The launcher is registered during composition; a granted result starts recording at once,
    // and a denial only shows a toast.
    val audioPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            startRecording()
        } else {
            ToastUtil.showShortMessage(
                context,
                "请开启录音权限"
            )
        }
    }

    // 渲染录音界面。
    DigitalAudioRecorderUi(
        state = uiState,
        recordedSeconds = recordedSeconds,
        modifier = modifier,
        onStartClick = {
            val granted = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
            if (granted) {
                startRecording()
            } else {
                // The launcher callback above continues the flow once the user answers.
                audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            }
        },
        onRepeatClick = {
            voiceRecorder.stopRecording()
            voiceRecorder.startRecording(latestNoiseReductionEnabled)
                .onSuccess {
                    // When the state is already Recording, the timer coroutine is not relaunched,
                    // so this reset makes it count the new take from 0 on its next tick.
                    recordedSeconds = 0
                    uiState = RecorderVisualState.Recording
                    ToastUtil.showShortMessage(context, "开始重新录制")
                }
                .onFailure {
                    handleRecordFailed()
                }
        },
        onPauseResumeClick = {
            if (uiState == RecorderVisualState.Paused) {
                // The current state decides the action: Paused resumes, and any other state
                // pauses.
                voiceRecorder.resumeRecording()
                    .onSuccess {
                        uiState = RecorderVisualState.Recording
                    }
                    .onFailure {
                        handleRecordFailed()
                    }
            } else {
                voiceRecorder.pauseRecording()
                    .onSuccess {
                        uiState = RecorderVisualState.Paused
                    }
                    .onFailure {
                        handleRecordFailed()
                    }
            }
        },
        onDoneClick = {
            if (recordedSeconds < latestMinSeconds) {
                // Below the minimum, the dialog opens while the recorder and timer keep running;
                // with the default of 10, pressing done at 9 seconds shows this title.
                retryDialogTitle = "录制时间过短，请重新录制"
                showRetryDialog = true
            } else {
                // The success value of stopRecording is the string given to onRecordCompleted, and
                // the state and count reset before that callback runs.
                voiceRecorder.stopRecording()
                    .onSuccess { result ->
                        uiState = RecorderVisualState.Idle
                        recordedSeconds = 0
                        onRecordCompleted(result)
                    }
                    .onFailure {
                        handleRecordFailed()
                    }
            }
        }
    )

    // One dialog serves both the too-short case and the maximum-reached case, told apart by
    // retryDialogTitle. Confirming starts a fresh take, and the left button only hides the dialog.
    ConfirmDialog(
        visible = showRetryDialog,
        title = retryDialogTitle,
        leftButtonText = TXT_CANCEL,
        rightButtonText = TXT_CONFIRM,
        onDismissRequest = { showRetryDialog = false },
        onRightClick = {
            showRetryDialog = false
            voiceRecorder.cancelRecording()
            // 清除状态并重新开始一段新的录制。
            recordedSeconds = 0
            voiceRecorder.startRecording(latestNoiseReductionEnabled)
                .onSuccess {
                    uiState = RecorderVisualState.Recording
                }
                .onFailure {
                    handleRecordFailed()
                }
        },
        onLeftClick = { showRetryDialog = false }
    )
}

/**
 * 为录制流程创建兼容的 MediaRecorder 实例。
 * @param context Android 上下文，用于初始化 MediaRecorder。
 * @return 新建的 MediaRecorder 实例。
 */
internal fun createMediaRecorder(context: Context): MediaRecorder {
    // MediaRecorder(Context) exists from API 31 (S); older levels have only the deprecated
    // no-argument constructor.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        MediaRecorder(context)
    } else {
        @Suppress("DEPRECATION")
        MediaRecorder()
    }
}

/**
 * 创建新录音片段的临时文件。
 * @param context Android 上下文，用于定位缓存目录。
 * @return 指向新分配文件的 File 对象。
 */
internal fun createOutputFile(context: Context): File {
    // Clips are kept in a digital_audio folder under the app cache, created when it is missing.
    val outputDir = File(context.cacheDir, "digital_audio")
    if (!outputDir.exists()) {
        outputDir.mkdirs()
    }
    // The name comes from the current time in milliseconds with an .m4a extension.
    return File(outputDir, "audio_${System.currentTimeMillis()}.m4a")
}

private const val TXT_CANCEL = "取消"

private const val TXT_CONFIRM = "确定"

/**
 * 录音片段默认的最短和最长时长（单位：秒）。
 */
private const val DEFAULT_MIN_SECONDS = 10
/**
 * This is the default maxSeconds; the timer stops the recording when the count reaches it.
 */
private const val DEFAULT_MAX_SECONDS = 60
