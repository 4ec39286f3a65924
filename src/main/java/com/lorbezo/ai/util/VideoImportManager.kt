/*
 * Imports a video from a content Uri or a file path, checks it, and prepares a portrait copy. It
 * then extracts the audio, uploads it, and polls a task until subtitle utterances come back. The
 * public entry points launch on importScope and call prepareVideoFromUri or prepareVideoFromPath,
 * which check duration and resolution and use FFmpegKit to transcode landscape clips to 720x1280.
 * The prepared path then goes to processImportedVideo, which drives RecordViewModel: it resets its
 * StateFlows to Loading, starts a request, and waits on each flow for Success or Error with a
 * timeout. Results and errors reach callers through callbacks run on the main thread, and the
 * quick variant stops after preparing the file.
 */
package com.lorbezo.ai.util

import android.app.Application
import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.core.content.FileProvider
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.ffmpegkit.ReturnCode
import com.google.gson.Gson
import com.lorbezo.ai.bean.HuoShanReturnSubtitle
import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.bean.ScriptBean
import com.lorbezo.ai.network.NetworkClient
import com.lorbezo.ai.network.UiState
import com.lorbezo.ai.ui.customscript.CustomScriptService
import com.lorbezo.ai.ui.record.RecordViewModel
import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/**
 * Apart from constants, importScope is the one member shared across calls; each import creates its
 * own RecordViewModel and its own timestamped cache files.
 */
object VideoImportManager {

    /**
     * Both sides must reach their minimum, so 1280x720 passes in either orientation, while
     * 1280x700 fails on its short side.
     */
    private const val MIN_VIDEO_SHORT_SIDE = 720
    private const val MIN_VIDEO_LONG_SIDE = 1_280
    /**
     * 3 * 60 * 1000 = 180000 ms, so a clip reporting exactly 180000 ms passes and one reporting
     * 180001 ms fails; a clip whose duration cannot be read is not rejected.
     */
    private const val MAX_VIDEO_DURATION_MS = 3 * 60 * 1000L
    /**
     * Bounds the wait for wavUploadFlow to reach Success or Error; a timeout ends the import with
     * the upload failure message.
     */
    private const val UPLOAD_TIMEOUT_MS = 60_000L
    private const val REPORT_TIMEOUT_MS = 20_000L
    /**
     * Serves both as the per-attempt wait for a task reply and as the pause between attempts.
     */
    private const val TASK_RETRY_INTERVAL_MS = 2500L
    private const val MAX_TASK_RETRIES = 10

    /**
     * Holds the ScriptBean built for this import, the prepared video path (the portrait copy or
     * the input itself) and the utterances list serialized to JSON by Gson.
     */
    data class ImportResult(
        val script: ScriptBean,
        val outputPath: String,
        val subtitleJson: String,
    )

    // 异步版本：从Uri导入视频
    fun importFromUri(
        context: Context,
        uri: Uri,
        onAudioProgress: (Int) -> Unit = {},
        onLoadingChanged: (Boolean) -> Unit = {},
        onSuccess: (ImportResult) -> Unit = {},
        onFailure: (Throwable) -> Unit = {},
        limitDuration: Boolean = false,
        validateMinResolution: Boolean = false,
    ) {
        // Preparation and upload run on importScope's IO threads, and only the success and failure
        // callbacks switch to Main; onLoadingChanged first fires inside processImportedVideo,
        // after preparation has finished.
        importScope.launch {
            try {
                val videoPath = prepareVideoFromUri(context, uri, limitDuration, validateMinResolution)
                val result = processImportedVideo(context, videoPath, onAudioProgress, onLoadingChanged)
                withContext(Dispatchers.Main) {
                    onSuccess(result)
                }
            } catch (e: Throwable) {
                withContext(Dispatchers.Main) {
                    onFailure(e)
                }
            }
        }
    }

    // 快速导入版本：只准备视频文件，不做音频上传
    fun importFromUri(
        context: Context,
        uri: Uri,
        quickImport: Boolean,
        onLoadingChanged: (Boolean) -> Unit = {},
        onSuccess: (String) -> Unit = {},
        onFailure: (Throwable) -> Unit = {},
        limitDuration: Boolean = false,
        validateMinResolution: Boolean = false,
    ) {
        // Unlike the other entry points, this one reports loading around preparation itself, and
        // the finally step reports false after both success and failure.
        importScope.launch {
            withContext(Dispatchers.Main) {
                onLoadingChanged(true)
            }
            try {
                val videoPath = prepareVideoFromUri(context, uri, limitDuration, validateMinResolution)
                withContext(Dispatchers.Main) {
                    onSuccess(videoPath)
                }
            } catch (e: Throwable) {
                withContext(Dispatchers.Main) {
                    onFailure(e)
                }
            } finally {
                withContext(Dispatchers.Main) {
                    onLoadingChanged(false)
                }
            }
        }
    }

    // 从路径导入视频
    fun importFromPath(
        context: Context,
        path: String,
        onAudioProgress: (Int) -> Unit = {},
        onLoadingChanged: (Boolean) -> Unit = {},
        onSuccess: (ImportResult) -> Unit = {},
        onFailure: (Throwable) -> Unit = {},
        limitDuration: Boolean = false,
        validateMinResolution: Boolean = false,
    ) {
        // Same flow as importFromUri, except that the file is checked in place instead of being
        // copied to cache first.
        importScope.launch {
            try {
                val videoPath = prepareVideoFromPath(context, path, limitDuration, validateMinResolution)
                val result = processImportedVideo(context, videoPath, onAudioProgress, onLoadingChanged)
                withContext(Dispatchers.Main) {
                    onSuccess(result)
                }
            } catch (e: Throwable) {
                withContext(Dispatchers.Main) {
                    onFailure(e)
                }
            }
        }
    }

    /**
     * SupervisorJob keeps one failing import from cancelling others launched on the same scope,
     * and IO suits the blocking copy, metadata and FFmpeg calls.
     */
    private val importScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    internal fun prepareVideoFromUri(
        context: Context,
        uri: Uri,
        limitDuration: Boolean,
        validateMinResolution: Boolean,
    ): String {
        // 先校验时长（如需要）
        if (limitDuration) {
            // Duration is read straight from the Uri before copying, so an over-long clip is
            // rejected without writing it to cache.
            val durationMs = getVideoDurationMsFromUri(context, uri)
            if (durationMs != null && durationMs > MAX_VIDEO_DURATION_MS) {
                throw IllegalArgumentException("请上传3分钟内视频")
            }
        }

        // MediaExtractor and FFmpeg work on a file path here, so the content is copied first; null
        // means the stream could not be opened or the copy failed.
        val cachedPath = copyVideoUriToCache(context, uri)
            ?: throw IllegalStateException("读取视频失败")

        if (validateMinResolution) {
            // 校验分辨率；不满足则清理缓存并抛错
            val checkResult = runCatching { validateMinVideoResolution(cachedPath) }
            val err = checkResult.exceptionOrNull()
            if (err != null) {
                runCatching { File(cachedPath).delete() }
                throw err
            }
        }

        // 若为横屏，转为竖屏文件
        return ensurePortraitForRecord(context, cachedPath)
    }

    internal fun prepareVideoFromPath(
        context: Context,
        path: String,
        limitDuration: Boolean,
        validateMinResolution: Boolean,
    ): String {
        // The caller's file is used directly and is never deleted here, even when a check throws.
        val file = File(path)
        if (!file.exists() || !file.isFile) {
            throw IllegalStateException("视频文件不存在")
        }

        // 检查时长（如果需要）
        if (limitDuration) {
            val durationMs = getVideoDurationMsFromPath(path)
            if (durationMs != null && durationMs > MAX_VIDEO_DURATION_MS) {
                throw IllegalArgumentException("请上传3分钟内视频")
            }
        }

        // 检查分辨率（如果需要）
        if (validateMinResolution) {
            validateMinVideoResolution(path)
        }

        // Returns a new cache path for a landscape clip and leaves the original file in place.
        return ensurePortraitForRecord(context, path)
    }

    internal suspend fun processImportedVideo(
        context: Context,
        videoPath: String,
        onAudioProgress: (Int) -> Unit,
        onLoadingChanged: (Boolean) -> Unit,
    ): ImportResult {
        val customScriptService = NetworkClient.createService(CustomScriptService::class.java)
        // resolveApplication supplies the Application this constructor takes, and fails the import
        // if the context has none.
        val recordViewModel = RecordViewModel(resolveApplication(context))

        return try {
            // Loading is signalled before any audio work, and the finally block clears it whether
            // subtitles come back or an exception escapes.
            withContext(Dispatchers.Main) {
                onLoadingChanged(true)
            }

            // This same instance is returned in ImportResult next to the subtitle JSON.
            val script = ScriptBean(
                0,
                0,
                emptyList(),
                emptyList(),
                "",
                null,
                "",
                null,
                null,
                null,
                "",
                false,
                false,
                System.currentTimeMillis(),
                null,
                null,
                "video",
            )
            // Extraction, upload, parse and polling failures all throw; the exception passes
            // through the finally and reaches the entry point's onFailure.
            val subtitleJson = runAudioUploadAndReportFlow(
                context = context,
                videoPath = videoPath,
                scriptBean = script,
                recordViewModel = recordViewModel,
                onAudioProgress = onAudioProgress,
            )

            ImportResult(
                script = script,
                outputPath = videoPath,
                subtitleJson = subtitleJson,
            )
        } finally {
            withContext(Dispatchers.Main) {
                onLoadingChanged(false)
            }
        }
    }

    private suspend fun runAudioUploadAndReportFlow(
        context: Context,
        videoPath: String,
        scriptBean: ScriptBean,
        recordViewModel: RecordViewModel,
        onAudioProgress: (Int) -> Unit,
    ): String {
        val audioExtractor = AudioExtractor(context)

        // Suspends until the extractor reports a finished file or an error; the resumed value is a
        // file path, and that path is what uploadWavFile receives.
        val wavData = extractWavData(audioExtractor, videoPath, onAudioProgress)

        // The flows are reset to Loading first because awaitTerminalState takes the first Success
        // or Error it sees and would otherwise return a result left from an earlier request.
        recordViewModel.wavUploadFlow.value = UiState.Loading
        recordViewModel.wavTaskFlow.value = UiState.Loading
        recordViewModel.productUploadFlow.value = UiState.Loading

        // The outcome of the upload is observed through wavUploadFlow, not through a return value.
        recordViewModel.uploadWavFile(wavData)

        val wavUploadState = awaitTerminalState(
            flow = recordViewModel.wavUploadFlow,
            timeoutMs = UPLOAD_TIMEOUT_MS,
        ) ?: throw IllegalStateException("音频上传失败")

        // On Success the resp field is the task id used for polling, and an Error throws with its
        // message; any other state gives an empty id, which fails the check below.
        val respTaskId = when (wavUploadState) {
            is UiState.Success -> wavUploadState.data.data.resp
            is UiState.Error -> throw IllegalStateException(wavUploadState.message)
            else -> ""
        }

        if (respTaskId.isEmpty()) {
            throw IllegalStateException("音频上传失败")
        }

        // 轮询任务结果，直到拿到字幕或超出重试次数
        var retry = 0
        // Each attempt waits at most 2.5 s for a reply, and an attempt that gets a reply pauses
        // 2.5 s before the next. Ten attempts give roughly 25 s of waiting plus request time. A timeout, an
        // Error state or a non-zero code all use up one attempt.
        while (retry < MAX_TASK_RETRIES) {
            // Reset before each check so that a Success from the previous attempt cannot satisfy
            // this attempt's wait.
            recordViewModel.wavTaskFlow.value = UiState.Loading
            recordViewModel.checkUploadTask(respTaskId)

            // A null result means no Success or Error arrived within the interval.
            val taskState = awaitTerminalState(
                flow = recordViewModel.wavTaskFlow,
                timeoutMs = TASK_RETRY_INTERVAL_MS,
            )

            if (taskState is UiState.Success) {
                // A reply that Gson cannot parse ends the loop at once instead of using up the
                // remaining attempts.
                val huoShan = runCatching {
                    Gson().fromJson(
                        taskState.data.data.resp,
                        HuoShanReturnSubtitle::class.java,
                    )
                }.getOrElse {
                    throw IllegalStateException("数据解析失败")
                }

                // Code 0 is the only way to return; a code-0 reply without utterances throws
                // instead of retrying.
                if (huoShan.code == 0) {
                    val utterances = huoShan.utterances ?: throw IllegalStateException("数据解析失败")
                    return Gson().toJson(utterances)
                }
            }
            // A timed-out attempt has already waited the full interval, so pausing only after a
            // reply keeps the requests roughly evenly spaced.
            if (taskState != null) {
                delay(TASK_RETRY_INTERVAL_MS)
            }
            retry++
        }

        // Reached once every attempt has ended without a code-0 reply.
        throw IllegalStateException("任务处理超时")
    }

    private suspend fun extractWavData(
        audioExtractor: AudioExtractor,
        videoPath: String,
        onAudioProgress: (Int) -> Unit,
    ): String = suspendCancellableCoroutine { cont ->
        val listener = object : ExtraAudioListener {
            // Progress is forwarded on whatever thread the extractor calls back from, without
            // switching to Main.
            override fun dealProgress(progress: Int) {
                onAudioProgress(progress)
            }

            override fun dealFinish(wavFilePath: String) {
                // The isActive checks let only the first of finish, error or a failed start resume
                // the coroutine, so a later callback cannot resume it twice.
                if (cont.isActive) {
                    cont.resume(wavFilePath)
                }
            }

            override fun dealError(error: String) {
                if (cont.isActive) {
                    cont.resumeWithException(
                        IllegalStateException(error),
                    )
                }
            }
        }

        // Catches only exceptions thrown while starting the extraction; errors found later arrive
        // through dealError.
        runCatching {
            audioExtractor.extractAudioFromPath(videoPath, progressCallback = listener)
        }.onFailure { _ ->
            if (cont.isActive) {
                cont.resumeWithException(IllegalStateException("音频处理失败"))
            }
        }
    }

    /**
     * A StateFlow always has a current value, so first checks it immediately and returns a
     * terminal state that is already held; withTimeoutOrNull turns a missed deadline into null.
     */
    private suspend fun <T> awaitTerminalState(
        flow: StateFlow<UiState<ResultBean<T>>?>,
        timeoutMs: Long,
    ): UiState<ResultBean<T>>? {
        return withTimeoutOrNull(timeoutMs) {
            // 等待成功或失败状态
            flow.first { it is UiState.Success || it is UiState.Error }
        }
    }

    private fun resolveApplication(context: Context): Application {
        return context.applicationContext as? Application
            ?: throw IllegalStateException("无法获取Application实例")
    }

    /**
     * Any failure while setting the source or reading the metadata gives null, and the duration
     * checks treat null as passing.
     */
    private fun getVideoDurationMsFromUri(context: Context, videoUri: Uri): Long? {
        return runCatching {
            val mmr = MediaMetadataRetriever()
            try {
                mmr.setDataSource(context, videoUri)
                val durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                durationStr?.toLongOrNull()
            } finally {
                // Released in finally so the retriever is freed even when setDataSource throws.
                mmr.release()
            }
        }.getOrNull()
    }

    /**
     * Same as the Uri variant, but reads a plain file path.
     */
    private fun getVideoDurationMsFromPath(videoFilePath: String): Long? {
        return runCatching {
            val mmr = MediaMetadataRetriever()
            try {
                mmr.setDataSource(videoFilePath)
                val durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                durationStr?.toLongOrNull()
            } finally {
                mmr.release()
            }
        }.getOrNull()
    }

    /**
     * Only the first track whose MIME type starts with video/ is inspected; the result is null if
     * there is no such track, if a dimension is missing or not positive, or if MediaExtractor
     * throws.
     */
    private fun getVideoSizeConsideringRotation(videoFilePath: String): Pair<Int, Int>? {
        return runCatching {
            val extractor = MediaExtractor()
            try {
                extractor.setDataSource(videoFilePath)
                val trackCount = extractor.trackCount
                for (i in 0 until trackCount) {
                    val format = extractor.getTrackFormat(i)
                    val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
                    if (mime.startsWith("video/")) {
                        val width = if (format.containsKey(MediaFormat.KEY_WIDTH)) format.getInteger(MediaFormat.KEY_WIDTH) else 0
                        val height = if (format.containsKey(MediaFormat.KEY_HEIGHT)) format.getInteger(MediaFormat.KEY_HEIGHT) else 0
                        val rotation = if (format.containsKey(MediaFormat.KEY_ROTATION)) format.getInteger(MediaFormat.KEY_ROTATION) else 0
                        if (width <= 0 || height <= 0) return@runCatching null
                        // A stored 1920x1080 track with rotation 90 gives (1080, 1920) and is
                        // treated as portrait; rotations 0 and 180 keep the stored order.
                        return@runCatching if (rotation == 90 || rotation == 270) Pair(height, width) else Pair(width, height)
                    }
                }
                null
            } finally {
                runCatching { extractor.release() }
            }
        }.getOrNull()
    }

    private fun validateMinVideoResolution(videoFilePath: String) {
        // An unreadable size skips the check instead of rejecting the file.
        val size = getVideoSizeConsideringRotation(videoFilePath) ?: return
        // Comparing short side with short side makes the check independent of orientation:
        // 1080x1920 and 1920x1080 both pass, while 540x960 fails.
        val shortSide = minOf(size.first, size.second)
        val longSide = maxOf(size.first, size.second)
        if (shortSide < MIN_VIDEO_SHORT_SIDE || longSide < MIN_VIDEO_LONG_SIDE) {
            throw IllegalArgumentException("请上传分辨率720P以上")
        }
    }

    private fun buildPortraitTranscodeCommand(
        context: Context,
        inputFile: File,
        outputFile: File,
        preferH264: Boolean,
    ): String {
        // FFmpegKit's SAF parameter lets FFmpeg open the file through the app's FileProvider; if
        // building either parameter throws, the plain absolute path is used instead.
        val safInput = runCatching {
            FFmpegKitConfig.getSafParameter(
                context,
                FileProvider.getUriForFile(context, context.packageName + ".fileprovider", inputFile),
                "r",
            )
        }.getOrDefault(inputFile.absolutePath)

        val safOutput = runCatching {
            FFmpegKitConfig.getSafParameter(
                context,
                FileProvider.getUriForFile(context, context.packageName + ".fileprovider", outputFile),
                "w",
            )
        }.getOrDefault(outputFile.absolutePath)

        // libx264 at CRF 23 is tried first, and ensurePortraitForRecord falls back to the mpeg4
        // fixed-quantizer settings only when that run fails.
        val videoEncoder = if (preferH264) {
            "-c:v libx264 -preset veryfast -crf 23 -pix_fmt yuv420p"
        } else {
            "-c:v mpeg4 -q:v 4 -pix_fmt yuv420p"
        }

        // Crops a centred 9:16 window at full height, then scales it to 720x1280. For a 1920x1080
        // input the crop is 607.5 wide and starts at x = 656.25, so equal margins are dropped on
        // each side.
        val scaleFilter = "-vf \"crop=w=ih*9/16:h=ih:x=(iw-ih*9/16)/2:y=0,scale=720:1280,setsar=1\""

        return buildString {
            append("-y -i \"").append(safInput).append("\" ")
            // Keeps only the first video stream; the ? makes the first audio stream optional, so
            // clips without sound still convert.
            append("-map 0:v:0 -map 0:a:0? ")
            append(scaleFilter).append(' ')
            append(videoEncoder).append(' ')
            // +faststart moves the MP4 index to the front of the file once encoding ends.
            append("-c:a aac -b:a 128k -movflags +faststart ")
            append('"').append(safOutput).append('"')
        }
    }

    /**
     * 保证录制用视频为竖屏（720x1280）。
     * - 采用中心裁剪到 9:16，再缩放至 720x1280
     * - 保留音轨并转码为 AAC
     * - 失败则返回原路径
     */
    private fun ensurePortraitForRecord(context: Context, inputPath: String): String {
        // When the size cannot be read, the file is used as it is, without transcoding.
        val size = getVideoSizeConsideringRotation(inputPath) ?: return inputPath
        val (w, h) = size
        // A square clip counts as portrait, because w equals h.
        if (w <= h) return inputPath // 已经是竖屏

        val cacheDir = context.externalCacheDir ?: context.cacheDir
        if (!cacheDir.exists()) cacheDir.mkdirs()
        // The timestamped name keeps this output apart from the import_ copy that
        // copyVideoUriToCache writes.
        val outputFile = File(cacheDir, "import_portrait_${System.currentTimeMillis()}.mp4")
        runCatching { if (outputFile.exists()) outputFile.delete() }

        val inputFile = File(inputPath)

        // FFmpegKit.execute blocks until FFmpeg exits, so this must run off the main thread, as it
        // does on importScope.
        val h264Result = FFmpegKit.execute(
            buildPortraitTranscodeCommand(
                context = context,
                inputFile = inputFile,
                outputFile = outputFile,
                preferH264 = true,
            ),
        )
        val h264Success = ReturnCode.isSuccess(h264Result.returnCode)
        // A success code alone is not accepted; the output file must also exist and be non-empty.
        val h264ValidOutput = h264Success && outputFile.exists() && outputFile.length() > 0L
        if (h264ValidOutput) return outputFile.absolutePath

        // Any partial file is removed before the retry writes to the same path.
        runCatching { if (outputFile.exists()) outputFile.delete() }

        // 兼容降级：回退到 mpeg4 编码重试
        val fallbackResult = FFmpegKit.execute(
            buildPortraitTranscodeCommand(
                context = context,
                inputFile = inputFile,
                outputFile = outputFile,
                preferH264 = false,
            ),
        )
        val fallbackSuccess = ReturnCode.isSuccess(fallbackResult.returnCode)
        val fallbackValidOutput = fallbackSuccess && outputFile.exists() && outputFile.length() > 0L
        if (fallbackValidOutput) return outputFile.absolutePath

        // Both attempts have failed at this point, and no partial output is left behind.
        runCatching { if (outputFile.exists()) outputFile.delete() }
        return inputPath
    }

    private fun copyVideoUriToCache(context: Context, videoUri: Uri): String? {
        val resolver = context.contentResolver
        val cacheDir = context.externalCacheDir ?: context.cacheDir
        if (!cacheDir.exists()) cacheDir.mkdirs()

        // Each copy gets a timestamped name in the external cache, or in the internal cache when
        // the external one is unavailable.
        val outFile = File(cacheDir, "import_${System.currentTimeMillis()}.mp4")
        return runCatching {
            // runCatching is inline, so this return leaves the whole function with null when the
            // resolver gives no stream, before any file is opened.
            resolver.openInputStream(videoUri)?.use { input ->
                FileOutputStream(outFile).use { output ->
                    val buffer = ByteArray(8 * 1024)
                    while (true) {
                        val len = input.read(buffer)
                        // read returns -1 at the end of the stream, which ends the loop.
                        if (len <= 0) break
                        output.write(buffer, 0, len)
                    }
                    output.flush()
                }
            } ?: return null
            outFile.absolutePath
        }.getOrElse {
            // Any exception during the copy deletes the partial file and reports failure as null.
            runCatching { outFile.delete() }
            null
        }
    }
}
