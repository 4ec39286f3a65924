/*
 * Downscales a video with FFmpegKit so its shorter displayed side becomes 1080 pixels while
 * keeping the aspect ratio. The public method reads the size with MediaExtractor, swapping the
 * sides for 90 or 270 degree rotation, and returns the source file when it cannot read the size or
 * no scaling is needed. Otherwise it computes even target dimensions and writes to a timestamped
 * cache file. It tries libx264 first, then mpeg4, and falls back to the source file. The command
 * builder passes SAF parameters from FileProvider URIs when it can, and otherwise passes absolute
 * paths.
 */
package com.lorbezo.ai.util

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import androidx.core.content.FileProvider
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.ffmpegkit.ReturnCode
import java.io.File
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 使用 FFmpegKit 能力，对视频进行缩放以减小分辨率。
 *
 * 目标：将视频短边限制到 1080，保持纵横比
 */
object VideoCompressManager {
    private const val TARGET_SHORT_SIDE = 1080

    /**
     * 将视频短边压缩到1080。
     * 若元数据缺失或读取失败，直接返回原文件。
     * 返回体积更小的目标文件；若不可用则返回原文件；输入文件不存在时返回 null。
     */
    fun compressShortSideTo1080(context: Context, inputPath: String): File? {
        val srcFile = File(inputPath)
        // A missing path or a directory gives null, while every other failure returns the source
        // file, so callers can tell the two cases apart.
        if (!srcFile.exists() || !srcFile.isFile) return null

        // 尝试读取实际尺寸（考虑旋转），无元数据时返回原文件
        val (inW, inH) = getVideoSizeConsideringRotation(inputPath) ?: return srcFile

        // 如果短边已经≤1080，直接返回原文件
        val shortSide = min(inW, inH)
        // For example, a 1920x1080 video has a short side of exactly 1080, so it is returned
        // unchanged and no copy is written.
        if (shortSide <= TARGET_SHORT_SIDE) {
            return srcFile
        }

        // 按短边=1080 计算目标尺寸，保持纵横比
        val scale = TARGET_SHORT_SIDE.toFloat() / shortSide.toFloat()
        // For example, 1366x1200 gives scale 0.9, so the width is 1229.4, rounded to 1229, and the
        // height is 1080.
        var dstW = (inW * scale).roundToInt()
        var dstH = (inH * scale).roundToInt()

        // Continuing the example, 1229 becomes 1228 and 1080 stays 1080.
        dstW = makeEven(dstW)
        dstH = makeEven(dstH)

        // The external cache is used when it is available, and the internal cache otherwise.
        val outDir = File(context.externalCacheDir ?: context.cacheDir, "video_compress").apply {
            if (!exists()) mkdirs()
        }
        val outFile = File(outDir, "video_short_1080_${System.currentTimeMillis()}.mp4")

        // Removing any existing file means the size check below can only pass on output from this
        // run.
        runCatching { if (outFile.exists()) outFile.delete() }

        // 优先尝试 H.264/AAC 重编码
        val cmdPrimary = buildScaleCommand(
            context = context,
            input = srcFile,
            output = outFile,
            dstWidth = dstW,
            dstHeight = dstH,
            useH264 = true
        )
        val session = FFmpegKit.execute(cmdPrimary)
        // Success needs both a success return code and a non-empty output file.
        if (ReturnCode.isSuccess(session.returnCode) && outFile.exists() && outFile.length() > 0) {
            return outFile
        }

        // 回退到 mpeg4 重编码
        runCatching { if (outFile.exists()) outFile.delete() }
        val cmdFallback = buildScaleCommand(
            context = context,
            input = srcFile,
            output = outFile,
            dstWidth = dstW,
            dstHeight = dstH,
            useH264 = false
        )
        val session2 = FFmpegKit.execute(cmdFallback)
        if (ReturnCode.isSuccess(session2.returnCode) && outFile.exists() && outFile.length() > 0) {
            return outFile
        }

        // 兜底返回原文件
        runCatching { if (outFile.exists()) outFile.delete() }
        return srcFile
    }

    /**
     * Integer division rounds a positive value down to even, so 1229 becomes 1228, and values of 0
     * or 1 are raised to 2.
     */
    private fun makeEven(value: Int): Int = (value / 2 * 2).coerceAtLeast(2)

    /**
     * 构建缩放命令：优先通过 SAF 参数访问文件，失败时回退到文件路径。
     * 视频缩放到指定尺寸并将像素宽高比设为 1。
     */
    private fun buildScaleCommand(
        context: Context,
        input: File,
        output: File,
        dstWidth: Int,
        dstHeight: Int,
        useH264: Boolean
    ): String {
        // 输入与输出均尝试转换为 SAF 参数形式，失败时使用绝对路径
        val inputPath = runCatching {
            // If the provider authority or its paths do not cover the file, this call throws and
            // runCatching falls back to the absolute path.
            val inUri = FileProvider.getUriForFile(
                context,
                context.packageName + ".fileprovider",
                input
            )
            // The "r" mode gives read access for the input, and the output below uses "w" for
            // write access.
            FFmpegKitConfig.getSafParameter(context, inUri, "r")
        }.getOrElse { input.absolutePath }

        val outputPath = runCatching {
            val outUri = FileProvider.getUriForFile(
                context,
                context.packageName + ".fileprovider",
                output
            )
            FFmpegKitConfig.getSafParameter(context, outUri, "w")
        }.getOrElse { output.absolutePath }

        // Setting setsar=1 makes the pixels square, so the displayed shape matches
        // dstWidth:dstHeight.
        val vf = "scale=${dstWidth}:${dstHeight},setsar=1"

        // Either codec string goes into one command that also encodes audio as AAC at 128k,
        // overwrites the output with -y, and uses faststart to move the MP4 index to the front of
        // the file.
        val videoCodec = if (useH264) {
            // libx264: CRF 与 preset 平衡质量与速度；yuv420p 兼容性最佳
            "-c:v libx264 -preset veryfast -crf 23 -pix_fmt yuv420p"
        } else {
            // mpeg4 回退：不依赖 libx264，适合作为兜底
            "-c:v mpeg4 -q:v 4 -pix_fmt yuv420p"
        }
        // 映射音视频流，允许无音轨
        return "-y -i \"${inputPath}\" -map 0:v:0 -map 0:a:0? -vf \"${vf}\" ${videoCodec} -c:a aac -b:a 128k -movflags +faststart \"${outputPath}\""
    }

    /**
     * 使用 MediaExtractor 读取第一条视频轨的宽高，并考虑旋转角度。
     * 若元数据缺失或读取失败，返回 null。
     */
    private fun getVideoSizeConsideringRotation(path: String): Pair<Int, Int>? {
        // Any Throwable, including a failure in setDataSource, becomes null, so the caller keeps
        // the source file.
        return try {
            val extractor = MediaExtractor()
            extractor.setDataSource(path)
            try {
                val trackCount = extractor.trackCount
                var candidateW = 0
                var candidateH = 0
                var rotation = 0
                var found = false
                // Only the first video track is measured, because the loop breaks as soon as one
                // is found.
                for (i in 0 until trackCount) {
                    val fmt = extractor.getTrackFormat(i)
                    val mime = fmt.getString(MediaFormat.KEY_MIME)
                    if (mime != null && mime.startsWith("video/")) {
                        candidateW = if (fmt.containsKey(MediaFormat.KEY_WIDTH)) fmt.getInteger(MediaFormat.KEY_WIDTH) else 0
                        candidateH = if (fmt.containsKey(MediaFormat.KEY_HEIGHT)) fmt.getInteger(MediaFormat.KEY_HEIGHT) else 0
                        // 旋转角度（若存在）
                        rotation = if (fmt.containsKey(MediaFormat.KEY_ROTATION)) {
                            fmt.getInteger(MediaFormat.KEY_ROTATION)
                        } else 0
                        found = true
                        break
                    }
                }
                // No video track, or a width or height that is missing or zero, counts as
                // unreadable metadata.
                if (!found || candidateW <= 0 || candidateH <= 0) return null
                // 根据旋转角度交换宽高
                // Only 90 and 270 swap the sides, so the short side is taken from the displayed
                // orientation. A rotation of 180 keeps the original order.
                if (rotation == 90 || rotation == 270) candidateH to candidateW else candidateW to candidateH
            } finally {
                // Release runs even after an early return or an exception, and any error from
                // release is ignored.
                runCatching { extractor.release() }
            }
        } catch (_: Throwable) {
            null
        }
    }
}
