/*
 * Runs a developer screen that records the microphone through one NoiseMode at a time, saves each
 * mode's result to its own WAV in the cache directory, and plays results back for comparison.
 * NoiseReductionDemoScreen keeps every piece of state in remembered MutableState holders and
 * passes them to top-level functions. startRecording takes the activeMode lock, starts a
 * NoiseAudioEngine and polls elapsed time, while stopRecording stops it, stores the file and frees
 * the lock. Per-mode card data sits in one map that updateState replaces whole. One shared
 * MediaPlayer serves all cards and is released before each new clip or recording.
 */
package com.lorbezo.ai.ui.dev

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.audiofx.NoiseSuppressor
import android.os.Bundle
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.lorbezo.ai.base.BaseAppCompatActivity
import com.lorbezo.ai.ui.dev.noise.DeepFilterNet
import com.lorbezo.ai.ui.dev.noise.NoiseAudioEngine
import com.lorbezo.ai.ui.dev.noise.NoiseMode
import com.lorbezo.ai.ui.dev.noise.ProcessingStats
import com.lorbezo.ai.ui.dev.noise.Rnnoise
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Developer demo screen for noise reduction. */
class NoiseReductionDemoActivity : BaseAppCompatActivity() {

    override fun enableAutoUpdateCheck(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                // The screen reports back only through these two callbacks: onBack finishes the
                // activity, and onToast shows short messages through toast.
                NoiseReductionDemoScreen(
                    onBack = { finish() },
                    onToast = { toast(it) },
                )
            }
        }
    }
}

/**
 * 实时录音降噪 Demo。一个页面同时承载：
 *  - 系统 NoiseSuppressor
 *  - RNNoise (xiph)
 *  - DeepFilterNet (Calmevo android-deepfilternet)
 *  - 无处理 Passthrough（对比基线）
 *
 * 使用流程：点击开始录音→点击停止录音→点击试听→查看底部 RTF / VAD 指标。
 * 每种模式输出独立 WAV：cacheDir/noise_demo_<mode>.wav
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NoiseReductionDemoScreen(onBack: () -> Unit, onToast: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // ───── 状态 ─────
    val micGrantedState = remember {
        // The permission is read once, on first composition; after that only the launcher callback
        // changes it, so a grant made elsewhere while the screen is open is not picked up.
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED
        )
    }
    var micGranted by micGrantedState
    // The result updates micGranted, which both the environment card and startRecording read; a
    // denial only shows a toast, and the next start tap asks again.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        micGranted = granted
        if (!granted) onToast("未授予录音权限")
    }

    // Holds one ModeUiState per NoiseMode, seeded with defaults; updateState replaces the map as a
    // whole instead of editing it, so reading uiState always gives a complete snapshot.
    val uiStates = remember { mutableStateOf(NoiseMode.values().associateWith { ModeUiState() }) }
    val uiState by uiStates
    // activeEngine is set only after a successful start and cleared after stop; activeMode names
    // the mode being recorded, or is null when none is, and is what the cards and the polling loop
    // watch.
    val activeEngineState = remember { mutableStateOf<NoiseAudioEngine?>(null) }
    val activeModeState = remember { mutableStateOf<NoiseMode?>(null) }
    val activeMode by activeModeState
    // One shared player and the file it is playing; playingFile is compared with each card's
    // resultFile to decide which card shows the stop-playback button.
    val mediaPlayerState = remember { mutableStateOf<MediaPlayer?>(null) }
    val playingFileState = remember { mutableStateOf<File?>(null) }
    val playingFile by playingFileState

    // On leaving the screen, the recording engine is cancelled and the player is stopped and
    // released.
    DisposableEffect(Unit) {
        NoiseEngineDisposer(this, activeEngineState, mediaPlayerState, playingFileState)
    }
    // Runs once on first composition and asks for the microphone straight away if it was not
    // already granted.
    LaunchedEffect(Unit) {
        if (!micGranted) permLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }

    // ───── Scaffold + 列表 ─────
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("实时录音降噪 Demo") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = androidx.compose.ui.graphics.Color.White
                )
            )
        },
        containerColor = androidx.compose.ui.graphics.Color(0xFFF5F6F9)
    ) { innerPadding ->
        val scroll = rememberScrollState()
        Column(
            Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(scroll)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // 授权 / 集成状态条
            EnvironmentInfoCard(
                hasMicPermission = micGranted,
                rnnoiseAvailable = Rnnoise.isAvailable,
                dfnAvailable = DeepFilterNet.isAvailable
            )

            // 四张卡片：每种模式 1 个（系统 / RNNoise / DFN / Passthrough）
            for (mode in NoiseMode.values()) {
                // The default is only used if a mode were missing from the map; the initial map
                // holds every NoiseMode value.
                val st = uiState[mode] ?: ModeUiState()
                // File equality compares paths, and each mode writes a different file name, so at
                // most one card shows as playing; the null check stops two cards that have no
                // result from matching each other.
                val isPlaying = playingFile != null && playingFile == st.resultFile
                // While any mode is recording, anyRecording disables the record buttons on the
                // other cards.
                val recording = activeMode == mode
                // Each card's callbacks are built from the same remembered holders, so all cards
                // share one lock, one engine slot and one player.
                ModeCard(
                    mode = mode,
                    state = st,
                    isPlaying = isPlaying,
                    isRecordingThis = recording,
                    anyRecording = activeMode != null,
                    onStartRecord = StartRecordingAction(
                        mode, permLauncher, onToast, context, scope, micGrantedState, activeModeState,
                        mediaPlayerState, playingFileState, uiStates, activeEngineState,
                    ),
                    onStopRecord = StopRecordingAction(activeEngineState, uiStates, scope, activeModeState),
                    onPlay = PlayRecordingAction(st, mediaPlayerState, playingFileState, onToast),
                    onStopPlay = StopPlaybackAction(mediaPlayerState, playingFileState),
                )
            }

            Spacer(Modifier.height(8.dp))
            Text(
                text = "提示：所有模式输出 48kHz / 16-bit / 单声道 WAV。RNNoise 与 DeepFilterNet 需要先集成对应 native 库（详见对应 Kotlin 文件顶部注释）。",
                color = Color(0xFF666666),
                fontSize = 12.sp,
            )
        }
    }
}

// ───── 录音 / 播放控制 ─────
private fun updateState(
    states: MutableState<Map<NoiseMode, ModeUiState>>,
    mode: NoiseMode,
    transform: (ModeUiState) -> ModeUiState,
) {
    // A new map is built and assigned instead of editing the old one in place, because the State
    // notifies readers only when its value is set. For example, setting level 0.4 for RNNOISE
    // copies all four entries and replaces only that one.
    val copy = states.value.toMutableMap()
    // A missing entry starts from defaults, so transform always receives a non-null state.
    val current = copy[mode] ?: ModeUiState()
    copy[mode] = transform(current)
    states.value = copy
}

internal fun stopPlayback(mediaPlayerRef: MutableState<MediaPlayer?>, playingFileState: MutableState<File?>) {
    // Each call is wrapped so that stop() on a player in a state that does not allow it cannot
    // throw past release(). The references are then cleared whatever happened.
    mediaPlayerRef.value?.runCatching { stop() }
    mediaPlayerRef.value?.runCatching { release() }
    mediaPlayerRef.value = null
    // Clearing playingFile turns the matching card's button back to play. This same function is
    // the completion listener, so it also runs when a clip ends on its own.
    playingFileState.value = null
}

/**
 * 一键启动某个模式的录音：构造引擎 → 在协程里挂 start()，然后轮询 elapsed 直到
 * 用户点停止。
 */
internal fun startRecording(
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    onToast: (String) -> Unit,
    context: Context,
    scope: CoroutineScope,
    hasMicPermissionState: MutableState<Boolean>,
    activeModeState: MutableState<NoiseMode?>,
    mediaPlayerRef: MutableState<MediaPlayer?>,
    playingFileState: MutableState<File?>,
    states: MutableState<Map<NoiseMode, ModeUiState>>,
    engineRef: MutableState<NoiseAudioEngine?>,
    mode: NoiseMode,
) {
    // Without permission, the tap only triggers the request; the user must tap start again after
    // granting it.
    if (!hasMicPermissionState.value) {
        permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        return
    }
    // Only one recording runs at a time. activeMode is the lock; it is taken before
    // engine.start() runs and released again if start fails.
    if (activeModeState.value != null) {
        onToast("请先停止当前录音")
        return
    }
    // Playback is ended only after both guards pass, so a rejected tap leaves a playing clip
    // alone.
    stopPlayback(mediaPlayerRef, playingFileState)

    // 未集成 .so / Maven 依赖时提示用户结果仍是透传。
    val notReady: String? = when (mode) {
        // SYSTEM and NONE need no extra library, so only the two library-backed modes can produce
        // a warning; it is shown as a toast now and kept for the recording status line.
        NoiseMode.RNNOISE -> if (!Rnnoise.isAvailable) "RNNoise native 库未集成（缺少 librnnoise_jni.so），将录制为透传 PCM" else null
        NoiseMode.DEEPFILTERNET -> if (!DeepFilterNet.isAvailable) "DeepFilterNet 库未集成（缺少 Maven 依赖），将录制为透传 PCM" else null
        else -> null
    }
    if (notReady != null) onToast(notReady)

    // Each mode has a fixed path, for example DEEPFILTERNET becomes noise_demo_deepfilternet.wav,
    // so a new recording of the same mode uses the previous file's path.
    val out = File(context.cacheDir, "noise_demo_${mode.name.lowercase()}.wav")
    // Engine callbacks write straight into this mode's entry. Level is clamped to 0..1, so 1.3
    // shows as 1.0, and an error only sets the message without clearing activeMode.
    val engine = NoiseAudioEngine(
        context = context.applicationContext,
        mode = mode,
        outputFile = out,
        onLevelUpdate = { lv ->
            updateState(states, mode) { state ->
                state.copy(level = lv.coerceIn(0f, 1f))
            }
        },
        onStatsUpdate = { st ->
            updateState(states, mode) { it.copy(stats = st) }
        },
        onError = { ex ->
            updateState(states, mode) { it.copy(message = "失败: ${ex.message}") }
        },
    )
    // DeepFilterNet 模式在启动前先写入提示信息
    if (mode == NoiseMode.DEEPFILTERNET) {
        updateState(states, mode) {
            it.copy(message = "DeepFilterNet 加载模型中…")
        }
    }

    // The lock is set synchronously, before the coroutine, so a second tap that arrives while
    // start() is still pending is turned away by the check above.
    activeModeState.value = mode
    scope.launch {
        // On a failed start, activeEngine is left untouched and activeMode is cleared, so every
        // mode stays startable. return@launch also skips the polling loop.
        engine.start().onFailure { ex ->
            activeModeState.value = null
            updateState(states, mode) { it.copy(message = "启动录音失败") }
            onToast("启动录音失败：${ex.message}")
            return@launch
        }
        // engineRef is set only after a successful start, so the stop button always refers to
        // an engine that actually started.
        engineRef.value = engine
        // Replaces the loading or previous message and drops stats from an earlier run, so old
        // metrics are not shown next to the new recording.
        updateState(states, mode) {
            it.copy(
                message = if (notReady != null) "录制中（$notReady）" else "录制中…",
                stats = null,
            )
        }
        // 轮询录制时长，直到当前模式被停止
        val startedAt = System.currentTimeMillis()
        // Elapsed time is wall-clock time measured from after start() returned. The loop stops
        // updating durationMs on the first tick after stopRecording clears activeMode, which
        // happens only once engine.stop() has returned.
        while (activeModeState.value == mode) {
            delay(100)
            val elapsed = System.currentTimeMillis() - startedAt
            updateState(states, mode) { it.copy(durationMs = elapsed) }
        }
    }
}

internal fun stopRecording(
    engineRef: MutableState<NoiseAudioEngine?>,
    states: MutableState<Map<NoiseMode, ModeUiState>>,
    scope: CoroutineScope,
    activeModeState: MutableState<NoiseMode?>,
) {
    // Both guards return without a message. Until start() has succeeded, engineRef is still null,
    // so a stop tap during a pending start does nothing even though the card already shows the
    // stop button.
    val engine = engineRef.value ?: return
    val mode = activeModeState.value ?: return
    // pre is the state at the moment of the tap, and the saved result is built from it, so level
    // or stats updates that arrive while stop() runs are replaced by this snapshot.
    val pre = states.value[mode] ?: ModeUiState()
    scope.launch {
        val result = engine.stop()
        // Both holders are cleared whatever the result, which ends the polling loop and re-enables
        // every card's record button.
        engineRef.value = null
        activeModeState.value = null
        result.onSuccess { file ->
            updateState(states, mode) {
                pre.copy(resultFile = file, message = "已保存：${file.name}")
            }
        }.onFailure { ex ->
            updateState(states, mode) { pre.copy(message = "停止失败：${ex.message}") }
        }
    }
}

internal fun startPlayback(
    mediaPlayerRef: MutableState<MediaPlayer?>,
    playingFileState: MutableState<File?>,
    onToast: (String) -> Unit,
    file: File,
) {
    // The shared player is released first, so starting a clip on one card stops any clip playing
    // on another card.
    stopPlayback(mediaPlayerRef, playingFileState)
    // created is captured before the player is configured, so a failure in setDataSource or
    // prepare can still release it, since mp is never assigned in that case.
    var created: MediaPlayer? = null
    runCatching {
        val mp = MediaPlayer().also { created = it }.apply {
            setDataSource(file.absolutePath)
            // prepare() runs synchronously and must finish before start() is called.
            prepare()
            setOnCompletionListener { stopPlayback(mediaPlayerRef, playingFileState) }
            start()
        }
        // The state is set only after start() succeeds, so a clip that fails leaves no card marked
        // as playing.
        mediaPlayerRef.value = mp
        playingFileState.value = file
    }.onFailure { ex ->
        created?.runCatching { release() }
        onToast("播放失败：${ex.message}")
    }
}

/**
 * A read-only status card with one dot-and-text row each for microphone permission, the platform
 * NoiseSuppressor and the two optional libraries. Library availability is passed in, while
 * NoiseSuppressor.isAvailable() is queried on each recomposition.
 */
@Composable
private fun EnvironmentInfoCard(
    hasMicPermission: Boolean,
    rnnoiseAvailable: Boolean,
    dfnAvailable: Boolean,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text("环境状态", color = Color(0xFF1B243E), fontWeight = FontWeight.Bold)
            Row(verticalAlignment = Alignment.CenterVertically) {
                StatusDot(hasMicPermission)
                Spacer(Modifier.size(6.dp))
                Text(
                    text = if (hasMicPermission) "录音权限：已授权" else "录音权限：未授权（点击模式自动申请）",
                    fontSize = 13.sp
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                StatusDot(NoiseSuppressor.isAvailable())
                Spacer(Modifier.size(6.dp))
                Text(
                    text = if (NoiseSuppressor.isAvailable()) "系统 NoiseSuppressor 可用" else "系统 NoiseSuppressor 不可用",
                    fontSize = 13.sp
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                StatusDot(rnnoiseAvailable)
                Spacer(Modifier.size(6.dp))
                Text(
                    text = if (rnnoiseAvailable) "RNNoise native 已就绪" else "RNNoise 未集成 librnnoise_jni.so",
                    fontSize = 13.sp
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                StatusDot(dfnAvailable)
                Spacer(Modifier.size(6.dp))
                Text(
                    text = if (dfnAvailable) "DeepFilterNet 已就绪（io.github.kaleyravideo:android-deepfilternet）" else "DeepFilterNet 未集成 Maven 依赖",
                    fontSize = 13.sp
                )
            }
        }
    }
}

/**
 * Draws an 8 dp dot, green when ok and red otherwise; RoundedCornerShape(50) uses 50 percent
 * corners, which makes the dot a circle.
 */
@Composable
private fun StatusDot(ok: Boolean) {
    Box(
        Modifier
            .size(8.dp)
            .background(
                color = if (ok) Color(0xFF4CAF50) else Color(0xFFF44336),
                shape = RoundedCornerShape(50),
            )
    )
}

/**
 * Renders one card per mode. The record button switches between start and stop and is enabled only
 * on the recording card or when nothing is recording. The play button needs a saved file and is
 * off while this card records, but it stays usable while another mode records.
 */
@Composable
private fun ModeCard(
    mode: NoiseMode,
    state: ModeUiState,
    isPlaying: Boolean,
    isRecordingThis: Boolean,
    anyRecording: Boolean,
    onStartRecord: () -> Unit,
    onStopRecord: () -> Unit,
    onPlay: () -> Unit,
    onStopPlay: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(mode.title, color = Color(0xFF1B243E), fontWeight = FontWeight.Bold)
            Text(
                text = mode.desc,
                color = Color(0xFF666666),
                fontSize = 12.sp,
            )

            // 录音电平条（仅录音中显示）
            if (isRecordingThis) {
                LinearProgressIndicator(
                    progress = state.level.coerceIn(0f, 1f),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(6.dp),
                    color = Color(0xFFE53935),
                    trackColor = Color(0xFFEEEEEE),
                )
            }

            // 按钮行
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Button(
                    onClick = if (isRecordingThis) onStopRecord else onStartRecord,
                    modifier = Modifier.weight(1f),
                    enabled = (isRecordingThis || !anyRecording),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = if (isRecordingThis) Color(0xFFE53935) else Color(0xFF1976D2)),
                ) { Text(if (isRecordingThis) "停止录音" else "开始录音") }

                Button(
                    onClick = if (isPlaying) onStopPlay else onPlay,
                    modifier = Modifier.weight(1f),
                    enabled = !isRecordingThis && state.resultFile != null,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (isPlaying) Color(0xFF9E9E9E) else Color(0xFF4CAF50)
                    ),
                ) { Text(if (isPlaying) "停止播放" else "试听处理结果") }
            }

            // 状态行
            val durStr = String.format("%.1fs", state.durationMs / 1000.0)
            // The recording timer takes priority over the saved file name; durationMs 12345
            // formats as 12.3s. The separator is added only when something comes before the
            // message, so a card with no file and message M shows just M.
            val statusText = buildString {
                if (isRecordingThis) append("录制中 $durStr") else if (state.resultFile != null) append("最新录音：${state.resultFile.name}")
                state.message?.let { if (isNotEmpty()) append("  ·  "); append(it) }
            }
            // Nothing is shown for a fresh card that has no recording, file or message.
            if (statusText.isNotBlank()) {
                Text(statusText, color = Color(0xFF1B243E), fontSize = 12.sp)
            }

            // Stats appear only after the engine has reported them, and they are cleared at the
            // start of each new recording.
            state.stats?.let { st ->
                StatsRow(mode, st)
            }
        }
    }
}

/** RTF / VAD 等指标展示，按 RTF 阈值染色，便于一眼判断是否可在手机上跑实时。 */
@Composable
private fun StatsRow(mode: NoiseMode, st: ProcessingStats) {
    // The colour follows the p95 RTF: 1.2 shows red, 0.7 orange and 0.3 green. An RTF at or above
    // 1 means processing took longer than the audio it covered.
    val rtfColor = when {
        st.rtfP95 >= 1.0f -> Color(0xFFE53935)
        st.rtfP95 >= 0.5f -> Color(0xFFFB8C00)
        else -> Color(0xFF4CAF50)
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF7F7FA), RoundedCornerShape(6.dp))
            .padding(vertical = 8.dp, horizontal = 10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "RTF mean=${"%.3f".format(st.rtfMean)}  p95=${"%.3f".format(st.rtfP95)}  max=${"%.3f".format(st.rtfMax)}",
                color = rtfColor,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Text(
            text = "proc(μs) p50=${st.procUsP50}  p95=${st.procUsP95}  max=${st.procUsMax}  mean=${st.procUsMean}",
            color = Color(0xFF666666),
            fontSize = 11.sp,
        )
        // metricLast and metricMean are labelled as a voice probability for RNNOISE and as an SNR
        // for DEEPFILTERNET; the other modes hide this line.
        val vadLine = when (mode) {
            NoiseMode.RNNOISE -> "VAD prob (语音概率)"
            NoiseMode.DEEPFILTERNET -> "SNR estimate (dB)"
            else -> null
        }
        if (vadLine != null) {
            Text(
                text = "$vadLine  last=${"%.2f".format(st.metricLast)}  mean=${"%.2f".format(st.metricMean)}",
                color = Color(0xFF1976D2),
                fontSize = 11.sp,
            )
        }
        // The inner when has no else branch, so adding a NoiseMode value stops this from compiling
        // until a label is added here.
        Text(
            text = "frames=${st.frames}  wall=${st.wallMs} ms  · 推理引擎: ${when (mode) {
                NoiseMode.RNNOISE -> "librnnoise_jni.so (xiph)"
                NoiseMode.DEEPFILTERNET -> "libdf.so + tract (Calmevo)"
                NoiseMode.SYSTEM -> "Android NoiseSuppressor (vendor)"
                NoiseMode.NONE -> "passthrough"
            }}",
            color = Color(0xFF999999),
            fontSize = 10.sp,
        )
    }
}
