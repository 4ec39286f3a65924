/*
 * Lets a fragment import a gallery video, prepare it locally and turn it into a server-side script
 * with subtitles. Once the read-video permission is granted, the picked video is copied to cache,
 * centre-cropped to portrait with FFmpeg if wider than tall, and optionally denoised. An empty
 * script is then created to obtain an id. A silent video gets an empty subtitle list and an
 * immediate script update; otherwise a WAV is uploaded through the shared RecordViewModel, whose
 * flows drive polling, subtitle parsing, reporting and a background script update. The processing
 * fields carry the current import between these asynchronous steps, and release() cancels every
 * job and clears them.
 */
package com.lorbezo.ai.ui.customscript

import android.content.Context
import android.content.Intent
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.ffmpegkit.ReturnCode
import com.google.gson.Gson
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import com.hjq.permissions.permission.PermissionLists
import com.hjq.permissions.permission.base.IPermission
import com.lorbezo.ai.bean.HuoShanReturnSubtitle
import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.bean.ScriptBean
import com.lorbezo.ai.bean.SubtitleInfo
import com.lorbezo.ai.bean.UpdateScriptBean
import com.lorbezo.ai.bean.WavResponse
import com.lorbezo.ai.network.UiState
import com.lorbezo.ai.ui.record.RecordViewModel
import com.lorbezo.ai.util.AudioExtractor
import com.lorbezo.ai.util.LoadingDialog
import com.lorbezo.ai.util.LogUtil
import com.lorbezo.ai.util.NoiseReductionSettings
import com.lorbezo.ai.util.ToastUtil
import com.lorbezo.ai.util.permission.PermissionDescription
import com.lorbezo.ai.util.permission.PermissionInterceptor
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every coroutine here runs in the fragment's view lifecycle scope. Both callbacks default to
 * no-ops; in this class onCompleted is invoked only after a silent video's script update succeeds.
 */
class VideoClipUploader(
    internal val fragment: Fragment,
    internal val onImportedVideoReady: (videoPath: String, videoDurationMs: Int) -> Unit = { _, _ -> },
    internal val onCompleted: () -> Unit = {},
) {
    companion object {
        private const val TAG = "VideoClipUploader"
    }

    // Scoped to the activity rather than the fragment, so its upload and task flows are shared
    // with anything else using the same activity's RecordViewModel; lazy so requireActivity is not
    // called during construction.
    internal val recordViewModel: RecordViewModel by lazy {
        ViewModelProvider(fragment.requireActivity())[RecordViewModel::class.java]
    }

    private val customScriptService: CustomScriptService by lazy {
        CustomScriptServiceProvider()
    }

    // Registration happens in a property initializer, so constructing this class registers the
    // launcher; AndroidX requires that before the fragment is started. A result with no data (for
    // example a cancelled pick) is ignored.
    private val pickVideoLauncher: ActivityResultLauncher<Intent> =
        fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val videoUri = result.data?.data ?: return@registerForActivityResult
            // Uses the view lifecycle scope, so the import is cancelled if the fragment's view is
            // destroyed mid-way.
            fragment.viewLifecycleOwner.lifecycleScope.launch {
                importVideoFromUri(videoUri)
            }
        }

    // The five jobs below are all cancelled together by release() and by startFlowCollection() so
    // an earlier import's collectors or polling cannot act on a newer one.
    private var uploadJob: Job? = null
    private var taskJob: Job? = null
    private var checkJob: Job? = null
    private var reportJob: Job? = null
    internal var wavRequestJob: Job? = null

    // Per-import state read by the flow handlers after the upload completes; reset to null on
    // completion, on failure and in release().
    internal var processingScript: ScriptBean? = null
    internal var processingOutputPath: String? = null
    internal var processingSubtitleJson: String? = null
    internal var audioExtractor: AudioExtractor? = null

    fun start() {
        checkPermissionAndPickVideo()
    }

    // Cancels all collectors and polling first, then drops the in-flight import so late callbacks
    // in handleTaskSuccess return early on a null processingScript.
    fun release() {
        uploadJob?.cancel()
        taskJob?.cancel()
        checkJob?.cancel()
        reportJob?.cancel()
        wavRequestJob?.cancel()
        uploadJob = null
        taskJob = null
        checkJob = null
        reportJob = null
        wavRequestJob = null

        processingScript = null
        processingOutputPath = null
        processingSubtitleJson = null
        audioExtractor = null

        // Wrapped so a dismiss failure cannot escape release.
        runCatching { LoadingDialog.dismiss() }
    }

    // Without an attached activity nothing happens; already-granted permissions open the picker
    // directly, otherwise XXPermissions asks with the interceptor and description attached.
    private fun checkPermissionAndPickVideo() {
        val activity = fragment.activity ?: return

        val permissions = requiredVideoPermissions()
        val context: Context = activity
        if (XXPermissions.isGrantedPermissions(context, permissions)) {
            openSystemVideoPicker()
            return
        }

        val request = XXPermissions.with(context)
        permissions.forEach { request.permission(it) }
        request
            .interceptor(PermissionInterceptor())
            .description(PermissionDescription())
            .request(object : OnPermissionCallback {
                override fun onResult(grantedList: MutableList<IPermission>, deniedList: MutableList<IPermission>) {
                    // The picker opens only when every required permission was granted; a partial
                    // or denied result does nothing.
                    if (grantedList.containsAll(permissions)) openSystemVideoPicker()
                }
            })
    }

    private fun requiredVideoPermissions(): List<IPermission> {
        return listOf(PermissionLists.getReadMediaVideoPermission())
    }

    internal fun openSystemVideoPicker() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
        intent.type = "video/*"
        pickVideoLauncher.launch(intent)
    }

    // Steps must run in this order: duration check, copy, crop, denoise, script creation, then
    // audio handling, because each step consumes the previous step's output path. Failures before
    // script creation dismiss the loading dialog and show a toast.
    internal suspend fun importVideoFromUri(videoUri: Uri) {
        val activity = fragment.activity ?: return
        try {
            // 0) 先校验时长（3分钟上限）
            val durationMs = getVideoDurationMsFromUri(videoUri)
            // The limit is 3 * 60 * 1000 = 180000 ms, so a 185000 ms clip is rejected while 180000
            // ms passes. An unreadable duration (null) is allowed through.
            if (durationMs != null && durationMs > 3 * 60 * 1000L) {
                ToastUtil.showShortMessage(activity, "请上传3分钟内视频", Toast.LENGTH_SHORT)
                return
            }

            // 1) 选择视频后立刻展示“字幕生成中...”，并在生成完成前保持显示
            LoadingDialog.show(activity, "字幕生成中...")

            // 2) 选择视频后先缓存到本地（cache 目录）
            val rawVideoPath = withContext(Dispatchers.IO) {
                // Copying runs on the IO dispatcher because it reads the whole stream; a null
                // result means the content could not be opened or copied.
                copyVideoUriToCache(videoUri)
            }
            if (rawVideoPath == null) {
                LoadingDialog.dismiss()
                ToastUtil.showShortMessage(activity, "读取视频失败", Toast.LENGTH_SHORT)
                return
            }

            // 2.1) 若视频宽 > 高，先裁剪成竖屏（中心裁剪）再继续后续流程
            // 开启降噪时对导入视频执行音频降噪
            // 顺序：裁剪/转码 -> 降噪 -> 语音识别
            val portraitPath =
                withContext(Dispatchers.IO) {
                    // Returns the original path when no crop is needed or both transcodes fail, so
                    // the flow continues with whatever file is usable.
                    ensurePortraitForRecord(rawVideoPath)
                }
            val videoPath =
                if (NoiseReductionSettings.isEnabled()) {
                    withContext(Dispatchers.IO) {
                        // Denoising works on the cropped output, so the audio that is later
                        // extracted and recognised is the denoised track.
                        applyAudioDenoiseIfPossible(portraitPath)
                    }
                } else {
                    portraitPath
                }

            // 3) 创建空脚本占位：拿到 scriptId
            val response = customScriptService.createUserVideoScript()
            // A non-zero code means the server refused; its message is shown as-is.
            if (response.code != 0) {
                LoadingDialog.dismiss()
                ToastUtil.showShortMessage(activity, response.msg, Toast.LENGTH_SHORT)
                return
            }
            // A missing id becomes 0 and is rejected by the check below, as is any negative id.
            val scriptId = response.data.id ?: 0
            if (scriptId <= 0) {
                LoadingDialog.dismiss()
                ToastUtil.showShortMessage(activity, "创建脚本失败", Toast.LENGTH_SHORT)
                return
            }

            // Placeholder script with only the server id and type filled in.
            val script = ScriptBean(
                id = scriptId,
                categoryId = 0,
                title = "",
                subTitle = "",
                isAgent = false,
                inAgent = false,
                createTime = System.currentTimeMillis(),
                logId = null,
                scriptStatus = null,
                scriptType = "video",
            )

            // These must be set before flow collection starts, because the task and report
            // handlers read them. startFlowCollection clears only processingSubtitleJson, which is
            // set again below for silent videos.
            processingScript = script
            processingOutputPath = videoPath
            startFlowCollection()

            // 3.5) 无音轨视频：跳过语音识别提交，字幕置空后直接收尾
            val hasAudio = withContext(Dispatchers.IO) { hasAudioTrack(videoPath) }
            if (!hasAudio) {
                LogUtil.i(TAG, "导入视频无音轨，跳过语音识别，字幕置空")
                processingSubtitleJson = "[]"
                // The update runs in its own coroutine, so the loading dialog stays up until it
                // ends. It first aborts if the upload flow already shows an error.
                fragment.viewLifecycleOwner.lifecycleScope.launch {
                    if (recordViewModel.wavUploadFlow.value is UiState.Error) {
                        LoadingDialog.dismiss()
                        val currentActivity = fragment.activity
                        val msg = (recordViewModel.wavUploadFlow.value as? UiState.Error)?.msg
                        if (currentActivity != null && !msg.isNullOrEmpty()) {
                            ToastUtil.showShortMessage(currentActivity, msg, Toast.LENGTH_SHORT)
                        }
                        processingScript = null
                        processingOutputPath = null
                        processingSubtitleJson = null
                        return@launch
                    }

                    // Falls back to an empty JSON array if the field was cleared in the meantime.
                    val subtitleJson = processingSubtitleJson ?: "[]"

                    val updateResp = customScriptService.updateScript(
                        UpdateScriptBean(
                            id = script.id,
                            source = "video",
                            subtitle = subtitleJson,
                            notice = "video_upload",
                        ),
                    )

                    // On success the import state is cleared and onCompleted fires; on failure the
                    // state is cleared without calling it.
                    if (updateResp.code == 0) {
                        LoadingDialog.dismiss()
                        val currentActivity = fragment.activity
                        if (currentActivity != null) {
                            ToastUtil.showShortMessage(currentActivity, "上传成功", Toast.LENGTH_LONG)
                        }
                        processingScript = null
                        processingOutputPath = null
                        processingSubtitleJson = null
                        onCompleted()
                    } else {
                        LoadingDialog.dismiss()
                        fragment.activity?.let {
                            ToastUtil.showShortMessage(it, updateResp.msg, Toast.LENGTH_SHORT)
                        }
                        processingScript = null
                        processingOutputPath = null
                        processingSubtitleJson = null
                    }
                }
                // Skips WAV extraction and upload entirely for silent videos.
                return
            }

            // 4) 提取音频并提交
            if (audioExtractor == null) audioExtractor = AudioExtractor(fragment.requireContext())
            val wavPath = withContext(Dispatchers.IO) {
                // The WAV sits beside the video with the extension swapped, e.g.
                // /cache/import_123.mp4 becomes /cache/import_123.wav; that path is what gets
                // uploaded.
                val wavPath = "${videoPath.substringBeforeLast(".")}.wav"
                audioExtractor?.extractAudioFromPath(videoPath, File(wavPath).parentFile, File(wavPath).nameWithoutExtension, null)
                wavPath
            }
            ToastUtil.showShortMessage(activity, "上传中...")
            // The result arrives through wavUploadFlow, handled by the collector started in
            // startFlowCollection.
            recordViewModel.uploadWavFile(wavPath)
        } catch (ce: CancellationException) {
            // Not a real error (fragment destroyed / scope cancelled)
            return
        } catch (e: Throwable) {
            // Any other failure closes the dialog and shows the exception message, or an empty
            // suffix when there is none.
            LoadingDialog.dismiss()
            ToastUtil.showShortMessage(activity, "导入失败: ${e.message ?: ""}", Toast.LENGTH_SHORT)
            LogUtil.e(TAG, "importVideoFromUri failed", e)
        }
    }

    /**
     * 检测视频文件是否包含音轨，检测失败时按有音轨处理。
     * 同步阻塞，需在 IO 线程调用。
     */
    internal fun hasAudioTrack(path: String): Boolean {
        val extractor = try {
            MediaExtractor().apply { setDataSource(path) }
        } catch (_: Throwable) {
            // An unreadable source counts as having audio, so such files take the normal upload
            // path.
            return true
        }

        var hasAudio = false
        try {
            for (i in 0 until extractor.trackCount) {
                // Tracks without a MIME type are skipped; the first audio/ track ends the scan.
                val mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME) ?: continue
                if (mime.startsWith("audio/")) {
                    hasAudio = true
                    break
                }
            }
        } catch (_: Throwable) {
            // 读取轨道失败时按有音轨处理
            hasAudio = true
        }

        // Released after either outcome, with release failures ignored.
        runCatching { extractor.release() }
        return hasAudio
    }

    /**
     * 视频显示尺寸（考虑 KEY_ROTATION），用于判断是否为竖屏。
     */
    private fun getVideoSizeConsideringRotation(path: String): Pair<Int, Int>? {
        var extractor: MediaExtractor? = null
        try {
            extractor = MediaExtractor().apply { setDataSource(path) }
            val tc = extractor.trackCount
            for (i in 0 until tc) {
                val fmt = extractor.getTrackFormat(i)
                val mime = fmt.getString(MediaFormat.KEY_MIME) ?: continue
                if (!mime.startsWith("video/")) continue
                val w = if (fmt.containsKey(MediaFormat.KEY_WIDTH)) fmt.getInteger(MediaFormat.KEY_WIDTH) else 0
                val h = if (fmt.containsKey(MediaFormat.KEY_HEIGHT)) fmt.getInteger(MediaFormat.KEY_HEIGHT) else 0
                // Rotation is read so a portrait phone recording stored as 1920x1080 with rotation
                // 90 reports (1080, 1920) and is not cropped.
                val rot = if (fmt.containsKey(MediaFormat.KEY_ROTATION)) fmt.getInteger(MediaFormat.KEY_ROTATION) else 0
                // Only the first video track is examined; a missing or zero dimension yields null,
                // which callers treat as "leave unchanged".
                if (w <= 0 || h <= 0) return null
                return if (rot == 90 || rot == 270) Pair(h, w) else Pair(w, h)
            }
        } catch (_: Throwable) {
            // ignore
        } finally {
            // The extractor is released in finally so early returns from inside the loop also free
            // it.
            runCatching { extractor?.release() }
        }
        return null
    }

    /**
     * 构建把输入视频裁剪为竖屏并输出到新文件的转码命令（软编/音频重编码）。
     */
    private fun buildPortraitTranscodeCommand(
        inputFile: File,
        outputFile: File,
        useH264: Boolean,
    ): String {
        // getSafParameter turns a FileProvider content Uri into an FFmpeg SAF argument; if the
        // file lies outside the provider's configured paths, getUriForFile throws and the plain
        // absolute path is used instead.
        val ctx = fragment.requireContext()
        val safIn = runCatching {
            FFmpegKitConfig.getSafParameter(
                ctx,
                FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", inputFile),
                "r",
            )
        }.getOrElse { inputFile.absolutePath }
        val safOut = runCatching {
            FFmpegKitConfig.getSafParameter(
                ctx,
                FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", outputFile),
                "w",
            )
        }.getOrElse { outputFile.absolutePath }

        // useH264 selects libx264 at CRF 23, otherwise mpeg4 at quality 4. The command crops a
        // centred ih*9/16 by ih window: for 1920x1080 that is 607.5 wide starting at x = 656.25.
        // It then scales to 720x1280, re-encodes audio to AAC, and maps audio with "?" so silent
        // inputs do not fail.
        val videoCodec =
            if (useH264) {
                "-c:v libx264 -preset veryfast -crf 23 -pix_fmt yuv420p"
            } else {
                "-c:v mpeg4 -q:v 4 -pix_fmt yuv420p"
            }

        // 中心裁剪为 9:16，并缩放输出 720x1280
        return "-y -i \"$safIn\" -map 0:v:0 -map 0:a:0? " +
            "-vf \"crop=w=ih*9/16:h=ih:x=(iw-ih*9/16)/2:y=0,scale=720:1280,setsar=1\" " +
            "$videoCodec " +
            "-c:a aac -b:a 128k " +
            "-movflags +faststart \"$safOut\""
    }

    // Blocking FFmpeg work, called on the IO dispatcher. Square and portrait videos, and videos
    // whose size cannot be read, are returned untouched.
    internal fun ensurePortraitForRecord(inputPath: String): String {
        val size = getVideoSizeConsideringRotation(inputPath) ?: return inputPath
        if (size.first <= size.second) return inputPath

        // 宽大于高：转码裁剪为竖屏
        val ctx = fragment.requireContext()
        // externalCacheDir can be null when external storage is unavailable, hence the internal
        // cache fallback.
        val outDir = ctx.externalCacheDir ?: ctx.cacheDir
        if (!outDir.exists()) outDir.mkdirs()

        // A millisecond timestamp keeps each output name distinct from earlier imports.
        val outFile = File(outDir, "import_portrait_${System.currentTimeMillis()}.mp4")
        runCatching { if (outFile.exists()) outFile.delete() }

        // 1) 优先 H264 软编
        val h264 = buildPortraitTranscodeCommand(File(inputPath), outFile, useH264 = true)
        val s1 = FFmpegKit.execute(h264)
        // Success needs both a success return code and a non-empty output file, since either alone
        // may still leave no usable file.
        if (ReturnCode.isSuccess(s1.returnCode) && outFile.exists() && outFile.length() > 0L) {
            return outFile.absolutePath
        }
        // The partial H.264 output is deleted so the MPEG-4 attempt starts clean in the same file.
        runCatching { if (outFile.exists()) outFile.delete() }

        // 2) 回退 MPEG-4
        val mpeg = buildPortraitTranscodeCommand(File(inputPath), outFile, useH264 = false)
        val s2 = FFmpegKit.execute(mpeg)
        if (ReturnCode.isSuccess(s2.returnCode) && outFile.exists() && outFile.length() > 0L) {
            return outFile.absolutePath
        }
        runCatching { if (outFile.exists()) outFile.delete() }

        // When both encodes fail, the landscape original is used as-is.
        return inputPath
    }

    /**
     * 对导入视频的音轨执行 afftdn 降噪（视频流直接复制）。
     * - 失败时回退为原文件路径。
     */
    internal fun applyAudioDenoiseIfPossible(inputPath: String): String {
        // A missing or empty input is passed through without running FFmpeg.
        val input = File(inputPath)
        if (!input.exists() || input.length() <= 0L) return inputPath

        val ctx = fragment.requireContext()
        val outDir = ctx.externalCacheDir ?: ctx.cacheDir
        if (!outDir.exists()) outDir.mkdirs()

        // Uses the same cache directory logic and timestamp naming as the portrait transcode.
        val outFile = File(outDir, "import_denoised_${System.currentTimeMillis()}.mp4")
        runCatching { if (outFile.exists()) outFile.delete() }

        // Same SAF-or-absolute-path fallback as the portrait command; the video stream is copied,
        // so only the audio is re-encoded.
        val safIn =
            runCatching {
                FFmpegKitConfig.getSafParameter(
                    ctx,
                    FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", input),
                    "r",
                )
            }.getOrElse { input.absolutePath }
        val safOut =
            runCatching {
                FFmpegKitConfig.getSafParameter(
                    ctx,
                    FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", outFile),
                    "w",
                )
            }.getOrElse { outFile.absolutePath }

        // 说明：
        // - nr=12：降噪强度（dB）
        // - nf=-25：噪声底估计（dB）
        val cmd =
            "-y -i \"$safIn\" -map 0:v:0 -map 0:a:0? " +
                "-c:v copy " +
                "-af \"afftdn=nr=12:nf=-25\" " +
                "-c:a aac -b:a 128k " +
                "-movflags +faststart \"$safOut\""

        // FFmpegKit.execute runs synchronously, which is why the caller switches to the IO
        // dispatcher.
        val session = FFmpegKit.execute(cmd)
        if (ReturnCode.isSuccess(session.returnCode) && outFile.exists() && outFile.length() > 0L) {
            return outFile.absolutePath
        }
        LogUtil.w(TAG, "applyAudioDenoiseIfPossible failed, fallback to original. rc=${session.returnCode}")
        runCatching { if (outFile.exists()) outFile.delete() }
        // Any failure returns the undenoised input after removing the partial output.
        return inputPath
    }

    // Returns null when the Uri cannot be read or the duration metadata is missing or not a
    // number.
    private fun getVideoDurationMsFromUri(videoUri: Uri): Long? {
        val mmr = MediaMetadataRetriever()
        return try {
            mmr.setDataSource(fragment.requireContext(), videoUri)
            val durStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            durStr?.toLongOrNull()
        } catch (_: Throwable) {
            null
        } finally {
            // The retriever is released whether or not reading succeeded.
            runCatching { mmr.release() }
        }
    }

    // Old jobs are cancelled before the pipeline reset, so previous collectors cannot react to the
    // reset or stale states.
    private fun startFlowCollection() {
        uploadJob?.cancel()
        taskJob?.cancel()
        checkJob?.cancel()
        reportJob?.cancel()
        wavRequestJob?.cancel()
        recordViewModel.resetClipUploadPipeline()
        processingSubtitleJson = null

        // An upload success starts task polling; an upload error closes the dialog, shows the
        // message and stops any polling.
        uploadJob = fragment.viewLifecycleOwner.lifecycleScope.launch {
            recordViewModel.wavUploadFlow.collect { uploadState ->
                when (uploadState) {
                    is UiState.Success -> handleUploadSuccess(uploadState)
                    is UiState.Error -> {
                        LoadingDialog.dismiss()
                        ToastUtil.showShortMessage(fragment.requireContext(), uploadState.msg, Toast.LENGTH_SHORT)
                        checkJob?.cancel()
                    }
                    is UiState.Loading -> Unit
                }
            }
        }
        // Task errors and loading states are ignored, so polling keeps retrying until a success
        // arrives or the job is cancelled.
        taskJob = fragment.viewLifecycleOwner.lifecycleScope.launch {
            recordViewModel.wavTaskFlow.collect { taskState ->
                when (taskState) {
                    is UiState.Success -> handleTaskSuccess(taskState)
                    is UiState.Error -> Unit
                    is UiState.Loading -> Unit
                }
            }
        }
        // The collector gets this uploader so it can read the processing state and callbacks.
        reportJob = fragment.viewLifecycleOwner.lifecycleScope.launch {
            ProductUploadFlowCollector(this@VideoClipUploader).collect()
        }
    }

    // An empty resp carries no task id, so nothing is polled.
    internal fun handleUploadSuccess(uploadState: UiState.Success<ResultBean<WavResponse>>) {
        if (uploadState.data.data.resp.isEmpty()) return
        startPollingTask(uploadState.data.data.resp)
    }

    private fun startPollingTask(taskId: String) {
        checkJob?.cancel()
        // Polls every 2000 ms on IO until cancelled: by a parsed task result, an upload error, a
        // parse failure, a new import or release().
        checkJob = fragment.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            while (isActive) {
                recordViewModel.checkUploadTask(taskId)
                delay(2000)
            }
        }
    }

    internal fun handleTaskSuccess(taskState: UiState.Success<ResultBean<WavResponse>>) {
        // Returns early when no import is in progress, such as after release().
        val script = processingScript ?: return
        if (taskState.data.data.resp.isEmpty()) return

        try {
            val returnSubtitle = Gson().fromJson(
                taskState.data.data.resp,
                HuoShanReturnSubtitle::class.java,
            )
            // A non-zero recognition code returns without cancelling polling, so the next poll
            // result is handled again.
            if (returnSubtitle.code != 0) return

            val subtitles: List<SubtitleInfo> = returnSubtitle.utterances ?: emptyList()
            checkJob?.cancel()
            // An empty or missing utterance list is stored as "[]" so the script update always
            // sends valid JSON.
            processingSubtitleJson = if (subtitles.isNotEmpty()) Gson().toJson(subtitles) else "[]"
            fragment.viewLifecycleOwner.lifecycleScope.launch {
                val activity = fragment.activity ?: return@launch
                // Without an activity or output path the coroutine stops, leaving the parsed
                // subtitles stored.
                val videoPath = processingOutputPath ?: return@launch

                // 1) 失败统一入口（上传错误）
                if (recordViewModel.wavUploadFlow.value is UiState.Error) {
                    // An upload error observed here clears the import state and surfaces the error
                    // instead of reporting the script.
                    LoadingDialog.dismiss()
                    ToastUtil.showShortMessage(activity, (recordViewModel.wavUploadFlow.value as UiState.Error).msg, Toast.LENGTH_SHORT)
                    processingScript = null
                    processingOutputPath = null
                    processingSubtitleJson = null
                    return@launch
                }

                // After reporting, the script update runs in a separate coroutine so its outcome
                // does not delay or block the report.
                val subtitleJson = processingSubtitleJson ?: "[]"

                // 2) 上报导入视频拿到 logId：ProductUploadFlowCollector 收到后关闭加载、通知导入视频已就绪并打开编辑页
                reportTaskSuccess(script)

                // 3) 后台更新脚本（失败不影响回调）
                fragment.viewLifecycleOwner.lifecycleScope.launch {
                    // Update failures are swallowed.
                    runCatching {
                        customScriptService.updateScript(
                            UpdateScriptBean(
                                id = script.id,
                                source = "video",
                                subtitle = subtitleJson,
                                notice = "video_upload",
                            ),
                        )
                    }
                }
            }
        } catch (_: Throwable) {
            // Malformed JSON in resp ends the task: the dialog closes, a toast is shown and
            // polling stops.
            LoadingDialog.dismiss()
            ToastUtil.showShortMessage(fragment.requireContext(), "数据解析失败", Toast.LENGTH_SHORT)
            checkJob?.cancel()
        }
    }

    // Copies the content Uri into a timestamped .mp4 in the cache directory and returns its path,
    // or null on any failure.
    internal fun copyVideoUriToCache(videoUri: Uri): String? {
        val ctx = fragment.requireContext()
        val resolver = ctx.contentResolver
        val outDir = ctx.externalCacheDir ?: ctx.cacheDir
        if (!outDir.exists()) outDir.mkdirs()
        val outFile = File(outDir, "import_${System.currentTimeMillis()}.mp4")
        return try {
            // A null stream from the resolver returns null without creating output.
            resolver.openInputStream(videoUri)?.use { input ->
                FileOutputStream(outFile).use { output ->
                    val buf = ByteArray(8192)
                    while (true) {
                        val n = input.read(buf)
                        // read returns -1 at end of stream, which ends the loop.
                        if (n <= 0) break
                        output.write(buf, 0, n)
                    }
                    output.flush()
                }
            } ?: return null
            outFile.absolutePath
        } catch (_: Throwable) {
            // A partially written file is deleted before returning null.
            runCatching { outFile.delete() }
            null
        }
    }
}
