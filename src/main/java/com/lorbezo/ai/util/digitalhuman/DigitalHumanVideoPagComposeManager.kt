/*
 * Downloads a list of script video clips, re-encodes each into a uniform format, and overlays a
 * randomly chosen PAG transition animation on the start or end of clips, then joins everything
 * into one MP4 and returns its path. compose drives the flow: parallel download, PAG asset
 * discovery, per-clip normalization and transition, then concatVideos. A transition is built in
 * three steps: trim a window out of the normalized clip, render the PAG over that window, and
 * overlay the rendered window back onto the full clip at the same time offset. Every FFmpeg step
 * tries the h264_mediacodec encoder first and falls back to mpeg4. All intermediate files live in
 * one timestamped work directory created per compose call.
 */
package com.lorbezo.ai.util.digitalhuman

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.ReturnCode
import com.lorbezo.ai.bean.ScriptVideoBean
import com.lorbezo.ai.util.LogUtil
import com.lorbezo.ai.util.pag.NewDealPagUtil
import com.lorbezo.ai.util.upload.NetworkPriorityCoordinator
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.Random
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.libpag.PAGFile

object DigitalHumanVideoPagComposeManager {

    /**
     * Used as the animation length when the PAG reports no positive duration.
     */
    private const val FALLBACK_PAG_DURATION_MS = 1000L

    /**
     * Added to the PAG length so the transition window runs a little past the animation's end.
     */
    private const val PAG_TAIL_PADDING_MS = 300L

    /**
     * Lower bound on a transition window, applied after clamping to the clip length, so a clip
     * shorter than 100 ms still gets a 100 ms window.
     */
    private const val MIN_WINDOW_MS = 100L

    /**
     * 片段相对路径的下载前缀（作品列表同用）；设置了 api.base.url 时为其 files 目录，与 OSSManager 相同。
     */
    internal val VIDEO_URL_BASE: String =
        System.getProperty("api.base.url")?.let { it + "files" } ?: "https://rh-images-1252422369.cos.ap-beijing.myqcloud.com"

    /**
     * HEAD puts the transition at the start of every clip except the first; TAIL puts it at the
     * end of every clip except the last.
     */
    enum class TransitionMode {
        HEAD,
        TAIL
    }

    suspend fun compose(
        context: Context,
        videos: List<ScriptVideoBean>,
        transitionMode: TransitionMode = TransitionMode.HEAD
    ): String = withContext(Dispatchers.IO) {
        // Clips with a blank URL are dropped; a positive sortNum orders ascending and non-positive
        // ones go last, and sortedBy is stable so ties keep their input order.
        val ordered = videos
            .filter { !it.videoUrl.isNullOrBlank() }
            .sortedBy { if (it.sortNum > 0) it.sortNum else Int.MAX_VALUE }
        if (ordered.isEmpty()) {
            throw IllegalArgumentException("没有可下载的视频")
        }

        // The millisecond timestamp in the name gives each compose call its own directory, so
        // cached seg_* files from an earlier run are not reused.
        val workDir = File(context.externalCacheDir ?: context.cacheDir, "digital_human_compose_${System.currentTimeMillis()}")
        if (!workDir.exists()) workDir.mkdirs()

        val downloaded = downloadVideosInParallel(ordered, workDir)
        val pagAssets = loadTransitionPagAssets(context)
        // Seeded from the clock, so the transition picked for each clip varies between runs.
        val random = Random(System.currentTimeMillis())
        val composedSegments = mutableListOf<File>()

        downloaded.forEachIndexed { index, source ->
            val shouldApplyPag = when (transitionMode) {
                TransitionMode.HEAD -> index > 0
                TransitionMode.TAIL -> index < downloaded.lastIndex
            }

            if (!shouldApplyPag) {
                composedSegments.add(normalizeForClip(source, workDir, index))
                return@forEachIndexed
            }

            // The asset list is never empty here because loadTransitionPagAssets throws in that
            // case.
            val assetPath = pagAssets[random.nextInt(pagAssets.size)]
            val mergedSourceSegment = when (transitionMode) {
                TransitionMode.HEAD -> applyHeadTransitionWithPag(context, source, assetPath, workDir, index)
                TransitionMode.TAIL -> applyTailTransitionWithPag(context, source, assetPath, workDir, index)
            }
            composedSegments.add(mergedSourceSegment)
        }

        val finalFile = File(workDir, "digital_human_merged_${System.currentTimeMillis()}.mp4")
        // Segments are concatenated in the same order as the sorted input.
        concatVideos(composedSegments, finalFile)
        finalFile.absolutePath
    }

    /**
     * Each clip downloads in its own coroutine; awaitAll returns files in input order, and if any
     * download throws, coroutineScope cancels the rest and rethrows.
     */
    internal suspend fun downloadVideosInParallel(videos: List<ScriptVideoBean>, workDir: File): List<File> {
        return coroutineScope {
            videos.mapIndexed { index, bean ->
                async(Dispatchers.IO) {
                    // orEmpty turns a null URL into an empty string so it reaches the blank check
                    // instead of failing inside resolveVideoUrl.
                    val videoUrl = resolveVideoUrl(bean.videoUrl.orEmpty())
                    if (videoUrl.isBlank()) {
                        throw IllegalArgumentException("第${index + 1}个视频地址为空")
                    }
                    // The index keeps names distinct between parallel downloads that start in the
                    // same millisecond.
                    val localFile = File(workDir, "source_${index + 1}_${System.currentTimeMillis()}.mp4")
                    // 下载以高优先级执行
                    NetworkPriorityCoordinator.runAsHighPriority {
                        downloadToFile(videoUrl, localFile)
                    }
                    localFile
                }
            }.awaitAll()
        }
    }

    /**
     * For example, " `/a/b.mp4` " becomes "/a/b.mp4" and then VIDEO_URL_BASE + "/a/b.mp4", while
     * "a/b.mp4" gets a slash inserted between base and path.
     */
    internal fun resolveVideoUrl(raw: String): String {
        // 去掉首尾空白和反引号，相对路径补全为完整地址
        val url = raw.trim().trim('`').trim()
        if (url.isBlank()) return ""
        return when {
            url.startsWith("http://", true) || url.startsWith("https://", true) -> url
            url.startsWith("/") -> "$VIDEO_URL_BASE$url"
            else -> "$VIDEO_URL_BASE/$url"
        }
    }

    internal fun downloadToFile(url: String, output: File) {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000
            readTimeout = 20000
            requestMethod = "GET"
        }
        try {
            // Reading responseCode sends the request; any status outside 2xx fails before a file
            // is written.
            val code = connection.responseCode
            if (code !in 200..299) {
                throw IOException("下载失败: http $code")
            }
            connection.inputStream.use { input ->
                output.outputStream().use { fos -> input.copyTo(fos) }
            }
        } finally {
            // The connection is released even when the status check or copy throws.
            connection.disconnect()
        }
        // A 2xx response with an empty body still counts as a failed download.
        if (!output.exists() || output.length() <= 0L) {
            throw IOException("下载失败: 文件为空")
        }
    }

    internal fun loadTransitionPagAssets(context: Context): List<String> {
        // The names are sorted so the list order is stable, and the suffix check ignores case;
        // each name is returned with the "cutto/" folder prefix that PAGFile.Load expects.
        val names = context.assets.list("cutto")
            ?.filter { it.endsWith(".pag", true) }
            ?.sorted()
            .orEmpty()
        if (names.isEmpty()) {
            throw IllegalStateException("未找到转场PAG资源")
        }
        return names.map { "cutto/$it" }
    }

    internal suspend fun applyTailTransitionWithPag(
        context: Context,
        source: File,
        pagAssetPath: String,
        workDir: File,
        index: Int
    ): File {
        // The PAG step works on the normalized copy, which has even dimensions, 30 fps and AAC
        // audio.
        val stableSource = normalizeForClip(source, workDir, index)
        val durationMs = getVideoDurationMs(stableSource.absolutePath)
        // A duration that cannot be read comes back as 0, so the clip is used without a transition
        // instead of failing.
        if (durationMs <= 0L) {
            return stableSource
        }

        // A PAG that fails to load aborts the whole compose call.
        val pagFile = PAGFile.Load(context.assets, pagAssetPath)
            ?: throw IllegalStateException("加载PAG失败: $pagAssetPath")

        return buildTailPagTransition(
            context = context,
            stableSource = stableSource,
            pagFile = pagFile,
            workDir = workDir,
            index = index,
            durationMs = durationMs
        )
    }

    internal suspend fun applyHeadTransitionWithPag(
        context: Context,
        source: File,
        pagAssetPath: String,
        workDir: File,
        index: Int
    ): File {
        val stableSource = normalizeForClip(source, workDir, index)
        val durationMs = getVideoDurationMs(stableSource.absolutePath)
        if (durationMs <= 0L) {
            return stableSource
        }

        val pagFile = PAGFile.Load(context.assets, pagAssetPath)
            ?: throw IllegalStateException("加载PAG失败: $pagAssetPath")

        return buildHeadPagTransition(
            context = context,
            stableSource = stableSource,
            pagFile = pagFile,
            workDir = workDir,
            index = index,
            durationMs = durationMs
        )
    }

    /**
     * 头部转场：PAG 作用在开头一段，合成后再拼回原片尾部。
     */
    private suspend fun buildHeadPagTransition(
        context: Context,
        stableSource: File,
        pagFile: PAGFile,
        workDir: File,
        index: Int,
        durationMs: Long
    ): File {
        // PAG 时长单位为微秒
        val pagDurationUs = runCatching { pagFile.duration() }.getOrDefault(0L)
        // Example: a PAG of 800000 µs gives 800 ms, plus 300 ms padding gives 1100 ms; on a 5000
        // ms clip the window is 0–1100 ms.
        val headWindowMs = (if (pagDurationUs > 0L) pagDurationUs / 1000L else FALLBACK_PAG_DURATION_MS)
            .plus(PAG_TAIL_PADDING_MS)
            .coerceAtMost(durationMs)
            .coerceAtLeast(MIN_WINDOW_MS)

        val headClip = File(workDir, "seg_${index + 1}_head_clip.mp4")
        // A failed trim is fatal here, unlike normalization, which falls back to the source file.
        if (!trimVideoSegment(stableSource, headClip, startMs = 0L, endMs = headWindowMs)) {
            throw IllegalStateException("裁剪头段失败: source=${stableSource.absolutePath}")
        }

        val headComposed = File(workDir, "seg_${index + 1}_head_pag.mp4")
        // Only the short trimmed clip goes through PAG rendering; the rest of the clip is not
        // re-rendered.
        composeWithPag(context, headClip.absolutePath, headComposed.absolutePath, pagFile)

        val merged = File(workDir, "seg_${index + 1}_head_merged.mp4")
        val mergedOk = mergeComposedWindowToOriginal(
            originalPath = stableSource.absolutePath,
            composedPath = headComposed.absolutePath,
            outputPath = merged.absolutePath,
            windowStartMs = 0L,
            windowEndMs = headWindowMs
        )
        if (!mergedOk) {
            throw IllegalStateException("头部PAG拼接失败: mergeComposedWindowToOriginal=false")
        }
        return merged
    }

    /**
     * 尾部转场：PAG 作用在结尾一段，且必须在原片末尾结束（end=duration）。
     */
    private suspend fun buildTailPagTransition(
        context: Context,
        stableSource: File,
        pagFile: PAGFile,
        workDir: File,
        index: Int,
        durationMs: Long
    ): File {
        // PAG 时长单位为微秒
        val pagDurationUs = runCatching { pagFile.duration() }.getOrDefault(0L)
        // Same window calculation as the head case; for example, 1100 ms on a 5000 ms clip.
        val tailWindowMs = (if (pagDurationUs > 0L) pagDurationUs / 1000L else FALLBACK_PAG_DURATION_MS)
            .plus(PAG_TAIL_PADDING_MS)
            .coerceAtMost(durationMs)
            .coerceAtLeast(MIN_WINDOW_MS)

        // Example: 5000 − 1100 gives a window of 3900–5000 ms; on a 60 ms clip the window is 100
        // ms, so the start of −40 is clamped to 0.
        val baseStart = durationMs - tailWindowMs
        val tailStartMs = baseStart.coerceAtLeast(0L)
        val tailEndMs = durationMs

        val tailClip = File(workDir, "seg_${index + 1}_tail_clip.mp4")
        if (!trimVideoSegment(stableSource, tailClip, tailStartMs, tailEndMs)) {
            throw IllegalStateException("裁剪尾段失败: source=${stableSource.absolutePath}")
        }

        val tailComposed = File(workDir, "seg_${index + 1}_tail_pag.mp4")
        composeWithPag(context, tailClip.absolutePath, tailComposed.absolutePath, pagFile)

        val merged = File(workDir, "seg_${index + 1}_merged.mp4")
        val mergedOk = mergeComposedWindowToOriginal(
            originalPath = stableSource.absolutePath,
            composedPath = tailComposed.absolutePath,
            outputPath = merged.absolutePath,
            windowStartMs = tailStartMs,
            windowEndMs = tailEndMs
        )
        if (!mergedOk) {
            throw IllegalStateException("尾部PAG拼接失败: mergeComposedWindowToOriginal=false")
        }
        return merged
    }

    /**
     * 只把“合成后的窗口段”叠到原片上，确保原片内容不丢。
     */
    private fun mergeComposedWindowToOriginal(
        originalPath: String,
        composedPath: String,
        outputPath: String,
        windowStartMs: Long,
        windowEndMs: Long
    ): Boolean {
        // millisToSec gives fixed three-decimal seconds, such as 3900 ms to "3.900", for the
        // overlay timing expressions.
        val startSec = millisToSec(windowStartMs)
        val endSec = millisToSec(windowEndMs)
        // Audio is taken only from the original clip, so its sound is unchanged and the PAG
        // window's audio is not used.
        val hasAudio = hasAudioTrack(originalPath)

        val overlayH264 = buildOverlayCommand(
            originalPath = originalPath,
            composedPath = composedPath,
            outputPath = outputPath,
            startSec = startSec,
            endSec = endSec,
            hasAudio = hasAudio,
            videoCodecArgs = "-c:v h264_mediacodec -profile:v baseline -level:v 3.1 -b:v 4M -r 30 -vsync cfr -pix_fmt yuv420p -movflags +faststart"
        )
        if (runFfmpeg(overlayH264, outputPath)) {
            return true
        }

        // The partial output from the failed hardware encode is removed before the mpeg4 attempt
        // writes to the same path.
        runCatching { File(outputPath).delete() }
        val overlayMpeg4 = buildOverlayCommand(
            originalPath = originalPath,
            composedPath = composedPath,
            outputPath = outputPath,
            startSec = startSec,
            endSec = endSec,
            hasAudio = hasAudio,
            videoCodecArgs = "-c:v mpeg4 -q:v 4 -r 30 -vsync cfr -pix_fmt yuv420p -movflags +faststart"
        )
        return runFfmpeg(overlayMpeg4, outputPath)
    }

    /**
     * 构造 overlay 命令。
     */
    private fun buildOverlayCommand(
        originalPath: String,
        composedPath: String,
        outputPath: String,
        startSec: String,
        endSec: String,
        hasAudio: Boolean,
        videoCodecArgs: String
    ): String {
        val sb = StringBuilder()
        sb.append("-y -i \"").append(originalPath).append("\" ")
        sb.append("-i \"").append(composedPath).append("\" ")
        sb.append("-filter_complex \"")
        // Both inputs are rebased to start at 0; the composed clip is then shifted by startSec, so
        // with start 3.900 its first frame appears at t=3.9 in the original.
        sb.append("[0:v]setpts=PTS-STARTPTS[v0];")
        sb.append("[1:v]setpts=PTS-STARTPTS+").append(startSec).append("/TB[v1];")
        // Outside the window the original frames show through; between startSec and endSec the
        // composed frame covers the full frame from the top-left corner.
        sb.append("[v0][v1]overlay=0:0:enable='between(t,").append(startSec).append(",").append(endSec).append(")'[v]\" ")
        sb.append("-map \"[v]\" ")
        if (hasAudio) {
            // The trailing "?" makes the audio mapping optional, so FFmpeg does not fail if stream
            // 0:a:0 is absent.
            sb.append("-map 0:a:0? -c:a aac -b:a 128k ")
        } else {
            sb.append("-an ")
        }
        sb.append(videoCodecArgs).append(" ")
        sb.append("\"").append(outputPath).append("\"")
        return sb.toString()
    }

    private fun trimVideoSegment(
        source: File,
        output: File,
        startMs: Long,
        endMs: Long
    ): Boolean {
        // An existing non-empty output is treated as already trimmed and reused without
        // re-encoding.
        if (output.exists() && output.length() > 0L) return true
        val start = millisToSec(startMs)
        val duration = millisToSec((endMs - startMs).coerceAtLeast(0L))
        // -ss comes after -i, so FFmpeg decodes up to the start point. The scale filter rounds
        // each dimension down to an even number, for example 721x1281 to 720x1280, as yuv420p
        // requires.
        val base = "-y -i \"${source.absolutePath}\" -ss $start -t $duration -vf \"scale=trunc(iw/2)*2:trunc(ih/2)*2,format=yuv420p\" -r 30 -vsync cfr "
        val h264Command = base +
            "-c:v h264_mediacodec -profile:v baseline -level:v 3.1 -b:v 4M -c:a aac -ar 44100 -ac 2 -b:a 128k " +
            "-movflags +faststart \"${output.absolutePath}\""
        val mpeg4Command = base +
            "-c:v mpeg4 -q:v 4 -c:a aac -ar 44100 -ac 2 -b:a 128k " +
            "-movflags +faststart \"${output.absolutePath}\""
        // Order of attempts: hardware H.264, then software mpeg4, deleting partial output between
        // tries.
        if (runFfmpeg(h264Command, output.absolutePath)) return true
        runCatching { output.delete() }
        if (runFfmpeg(mpeg4Command, output.absolutePath)) return true
        runCatching { output.delete() }
        LogUtil.e(
            "DigitalHumanVideoPagCompose",
            "trim tail failed, source=${source.absolutePath}, start=$startMs, end=$endMs"
        )
        return false
    }

    /**
     * The output name depends only on the index, so a second call for the same index in the same
     * work directory returns the cached file.
     */
    internal fun normalizeForClip(source: File, workDir: File, index: Int): File {
        val normalized = File(workDir, "seg_${index + 1}_normalized.mp4")
        if (normalized.exists() && normalized.length() > 0L) return normalized
        val h264Command =
            "-y -i \"${source.absolutePath}\" " +
                "-vf \"scale=trunc(iw/2)*2:trunc(ih/2)*2,format=yuv420p\" " +
                "-r 30 -vsync cfr " +
                "-c:v h264_mediacodec -profile:v baseline -level:v 3.1 -b:v 4M " +
                "-c:a aac -ar 44100 -ac 2 -b:a 128k " +
                "-movflags +faststart \"${normalized.absolutePath}\""
        val mpeg4AudioCommand =
            "-y -i \"${source.absolutePath}\" " +
                "-vf \"scale=trunc(iw/2)*2:trunc(ih/2)*2,format=yuv420p\" " +
                "-r 30 -vsync cfr " +
                "-c:v mpeg4 -q:v 4 " +
                "-c:a aac -ar 44100 -ac 2 -b:a 128k " +
                "-movflags +faststart \"${normalized.absolutePath}\""
        // The last attempt drops audio, for sources whose audio cannot be encoded.
        val mpeg4NoAudioCommand =
            "-y -i \"${source.absolutePath}\" " +
                "-vf \"scale=trunc(iw/2)*2:trunc(ih/2)*2,format=yuv420p\" " +
                "-r 30 -vsync cfr " +
                "-c:v mpeg4 -q:v 4 " +
                "-an " +
                "-movflags +faststart \"${normalized.absolutePath}\""
        val hasNormalized = runFfmpeg(h264Command, normalized.absolutePath)
        if (hasNormalized) return normalized
        runCatching { normalized.delete() }
        val mpeg4AudioSucceeded = runFfmpeg(mpeg4AudioCommand, normalized.absolutePath)
        if (mpeg4AudioSucceeded) return normalized
        runCatching { normalized.delete() }
        val mpeg4NoAudioSucceeded = runFfmpeg(mpeg4NoAudioCommand, normalized.absolutePath)
        if (mpeg4NoAudioSucceeded) return normalized
        runCatching { normalized.delete() }
        LogUtil.e(
            "DigitalHumanVideoPagCompose",
            "normalize failed, use source directly. source=${source.absolutePath}"
        )
        // If all three encodes fail, the original downloaded file is returned, so later steps get
        // a clip that may not share the common format.
        return source
    }

    private suspend fun composeWithPag(
        context: Context,
        inputPath: String,
        outputPath: String,
        pagFile: PAGFile,
        hasCover: Boolean = false
    ) {
        // Turns the callback API into a suspend call; the isActive checks stop a resume after
        // cancellation or a second resume.
        suspendCancellableCoroutine<Unit> { cont ->
            NewDealPagUtil.doCompose(
                inputPath = inputPath,
                outputFilePath = outputPath,
                composition = pagFile,
                bgmPath = null,
                bgmVolume = 0f,
                deletedSubtitles = emptyList(),
                hasCover = hasCover,
                coverPath = null,
                needAudio = true,
                callback = object : NewDealPagUtil.ComposeCallback {
                    override fun onSuccess(outputPath: String) {
                        if (cont.isActive) cont.resume(Unit)
                    }

                    override fun onError(message: String, throwable: Throwable?) {
                        if (cont.isActive) {
                            // Without a throwable, the error message is used, or a default text if
                            // the message is blank.
                            cont.resumeWithException(throwable ?: IllegalStateException(message.ifBlank { "PAG合成失败" }))
                        }
                    }
                },
                context.getExternalFilesDir("logs")
            )
        }
    }

    /**
     * Returns true if any track's MIME type starts with "audio/"; any extractor error counts as no
     * audio.
     */
    private fun hasAudioTrack(path: String): Boolean {
        val extractor = MediaExtractor()
        return try {
            extractor.setDataSource(path)
            (0 until extractor.trackCount).any { i ->
                extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)
                    ?.startsWith("audio/") == true
            }
        } catch (_: Throwable) {
            false
        } finally {
            runCatching { extractor.release() }
        }
    }

    /**
     * 使用 FFmpeg concat demuxer 将片段拼为一个 MP4。
     */
    internal fun concatVideos(inputs: List<File>, output: File) {
        // Each line has the concat demuxer form file '<path>'; a quote inside a path is written as
        // '\'' (close, escaped quote, reopen), so it's becomes it'\''s.
        if (inputs.isEmpty()) throw IllegalArgumentException("没有可拼接的视频")
        val listFile = File(output.parentFile ?: File("."), "concat_${System.currentTimeMillis()}.txt")
        val content = inputs.joinToString("\n") { file ->
            "file '${file.absolutePath.replace("'", "'\\''")}'"
        }
        listFile.writeText(content)

        // -safe 0 lets the list use absolute paths. The segments are re-encoded instead of
        // stream-copied.
        val h264Cmd = "-y -f concat -safe 0 -i \"${listFile.absolutePath}\" " +
            "-c:v h264_mediacodec -profile:v baseline -level:v 3.1 -b:v 4M -r 30 -vsync cfr -pix_fmt yuv420p " +
            "-c:a aac -b:a 128k -movflags +faststart \"${output.absolutePath}\""
        val h264Succeeded = runFfmpeg(h264Cmd, output.absolutePath)
        if (!h264Succeeded) {
            runCatching { if (output.exists()) output.delete() }
            val mpeg4Cmd = "-y -f concat -safe 0 -i \"${listFile.absolutePath}\" " +
                "-c:v mpeg4 -q:v 4 -r 30 -vsync cfr -pix_fmt yuv420p " +
                "-c:a aac -b:a 128k -movflags +faststart \"${output.absolutePath}\""
            // Only the mpeg4 fallback throws; in that case the list file is left in place.
            runFfmpegOrThrow(mpeg4Cmd, output.absolutePath, "拼接视频失败")
        }
        runCatching { listFile.delete() }
    }

    private fun runFfmpegOrThrow(command: String, outputPath: String, errorMessage: String) {
        if (!runFfmpeg(command, outputPath)) {
            throw IllegalStateException(errorMessage)
        }
    }

    private fun runFfmpeg(command: String, outputPath: String): Boolean {
        val session = FFmpegKit.execute(command)
        // Success needs both a success return code and a non-empty output file.
        val ok = ReturnCode.isSuccess(session.returnCode) && File(outputPath).exists() && File(outputPath).length() > 0L
        if (!ok) {
            LogUtil.e(
                "DigitalHumanVideoPagCompose",
                "ffmpeg failed, rc=${session.returnCode}, cmd=$command"
            )
        }
        return ok
    }

    private fun getVideoDurationMs(path: String): Long {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            // Missing or non-numeric duration metadata gives 0, as does any exception.
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } catch (_: Throwable) {
            0L
        } finally {
            runCatching { retriever.release() }
        }
    }

    private fun millisToSec(ms: Long): String {
        val sec = ms.coerceAtLeast(0L) / 1000.0
        // Locale.US forces a dot as the decimal separator so FFmpeg can parse the value; negative
        // input is clamped to 0.000.
        return String.format(Locale.US, "%.3f", sec)
    }
}
