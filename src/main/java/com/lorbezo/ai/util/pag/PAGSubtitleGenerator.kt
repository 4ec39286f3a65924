/*
 * Renders each subtitle's text into a bitmap with a randomly chosen PAG template and burns those
 * bitmaps into a video with FFmpegKit. addSubtitlesToVideo runs the pipeline on a background
 * thread. generateSubtitleImages turns SubtitleInfo entries into SubtitleImage files,
 * buildFFmpegCommandSafe chains one timed overlay per image onto the input video, and
 * executeFFmpegCommand runs the command asynchronously. The rendered list is stored in the images
 * field so cleanupTempFiles can delete the files after FFmpeg ends or when a later step throws.
 * Progress is reported at 5 and 10 percent, and the outcome through onCompleted.
 */
package com.lorbezo.ai.util.pag

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import androidx.core.content.FileProvider
import androidx.core.graphics.createBitmap
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.ffmpegkit.ReturnCode
import com.lorbezo.ai.bean.SubtitleImage
import com.lorbezo.ai.bean.SubtitleInfo
import com.lorbezo.ai.util.LogUtil
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import kotlin.random.Random
import org.libpag.PAGFile
import org.libpag.PAGPlayer
import org.libpag.PAGSurface

class PAGSubtitleGenerator(private val context: Context) {
    /**
     * Assigned just before the FFmpeg command is built; cleanupTempFiles reads it to delete the
     * rendered images after each run.
     */
    private lateinit var images: List<SubtitleImage>
    private var currentExecutionId: Long = -1
    private var progressExecutor: ScheduledExecutorService? = null

    /**
     * 添加字幕到视频
     * @param inputVideoPath 输入视频路径
     * @param outputVideoPath 输出视频路径
     * @param subtitles 字幕列表
     * @param width 视频宽度
     * @param height 视频高度
     * @param callback 进度回调
     */
    fun addSubtitlesToVideo(
        inputVideoPath: File,
        outputVideoPath: File?,
        subtitles: List<SubtitleInfo>,
        width: Int,
        height: Int,
        callback: ProgressCallback? = null
    ) {

        // Each call creates its own single-thread executor. The shutdown below lets the submitted
        // task run to the end and then frees the thread, so this method returns before any work is
        // done.
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            try {
                // 通知进度
                callback?.onProgress(5)
                val list = generateSubtitleImages(subtitles, width, height)
                // Empty input, or every subtitle failing to render, ends the run here without
                // starting FFmpeg.
                if (list.isEmpty()) {
                    callback?.onCompleted(false, "处理失败: 没有可用的字幕图片")
                    return@execute
                }

                // 通知进度
                callback?.onProgress(10)

                // 构建FFmpeg命令
                this.images = list
                // A null output path throws here and is reported through the catch block, like any
                // other exception in the steps above.
                val ffmpegCmd = buildFFmpegCommandSafe(inputVideoPath, outputVideoPath!!, list)
                LogUtil.i(TAG, "ffmpegCmd--->$ffmpegCmd")


                // 执行命令
                executeFFmpegCommand(ffmpegCmd, callback)



            } catch (e: Exception) {
                e.printStackTrace()
                callback?.onCompleted(false, "处理失败: " + e.message)
                // images is assigned only after rendering succeeds, so this guard keeps an early
                // failure from raising an uninitialized-property error.
                if (this::images.isInitialized) cleanupTempFiles()
            }
        }
        executor.shutdown()
    }

    /**
     * 生成字幕图片
     * @param subtitles 字幕列表
     * @param width 图片宽度
     * @param height 图片高度
     * @return 字幕图片列表
     */
    private fun generateSubtitleImages(
        subtitles: List<SubtitleInfo>,
        width: Int,
        height: Int
    ): List<SubtitleImage> {
        // nextInt(13) yields 0 to 12: 0 loads subtitles/subtitle.pag and 5 loads
        // subtitles/subtitle5.pag. This one PAGFile is reused for every subtitle.
        val pagIx = Random.nextInt(13)
        val suffix = if (pagIx == 0) "" else pagIx.toString()
        val pagFileName = "subtitles/subtitle$suffix.pag"
        LogUtil.i(TAG, "pagFileName--->" + pagFileName)
        val pag = PAGFile.Load(context.assets, pagFileName)
        val images: MutableList<SubtitleImage> = ArrayList()
        // A subtitle that throws while rendering, for example one with null text, is skipped. The
        // result can therefore be shorter than the input, though it keeps the input order.
        for (subtitle in subtitles) {
            val image = try {
                val pagImg = generateSubtitlePAG(
                    subtitle.text!!, subtitle.start_time, subtitle.end_time,
                    width, height, pag
                )

                // Milliseconds to seconds with the fraction kept, e.g. start_time 2500 becomes 2.5.
                // These values become the enable window of the overlay filter.
                SubtitleImage(
                    context,
                    pagImg,
                    subtitle.start_time / 1000.0,
                    subtitle.end_time / 1000.0,
                    width,
                    height
                )
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            if (image != null) {
                images.add(image)
            }
        }
        return images
    }

    /**
     * 用PAG渲染字幕图片
     * @param text 字幕文本
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @param width PAG尺寸宽
     * @param height PAG尺寸高
     * @param pag pag文件
     * @return PAG图片
     */
    private fun generateSubtitlePAG(
        text: String, startTime: Long, endTime: Long,
        width: Int, height: Int, pag: PAGFile
    ): Bitmap {
        // Text layer 0 of the shared PAGFile is overwritten, so each call renders only its own
        // text and calls must not overlap on the same file.
        val textData = pag.getTextData(0)
        textData.text = text
        pag.replaceText(0, textData)
        LogUtil.i(TAG, "textData--->$text")
        val duration = endTime - startTime
        pag.setDuration(duration)


        // The offscreen surface has the video's size, so the bitmap matches the frame it is
        // overlaid on.
        val surface = PAGSurface.MakeOffscreen(width, height)
        val player = PAGPlayer()
        player.setSurface(surface)
        player.setComposition(pag)
        // Samples the middle of the composition: duration 3000 gives 0.5, while 1001 gives
        // 500/1001, about 0.4995, because the halving is integer division.
        val progress = (duration / 2).toDouble() / duration
        LogUtil.i(TAG, "pagduration--->$duration")
        player.setProgress(progress)
        player.flush()

        val bitmap: Bitmap = createBitmap(width, height)
        surface.copyPixelsTo(bitmap)
        surface.release()
        player.release()
        return bitmap
    }

    /**
     * 构建FFmpeg命令
     * @param inputFile 输入视频路径
     * @param outputFile 输出视频路径
     * @param images 字幕图片列表
     * @return FFmpeg命令字符串
     */
    fun buildFFmpegCommandSafe(
        inputFile: File,
        outputFile: File,
        images: List<SubtitleImage>
    ): String {
        // Callers get an empty string for no images; addSubtitlesToVideo returns before reaching
        // this case.
        if (images.isEmpty()) {
            return ""
        }
        // getUriForFile throws IllegalArgumentException when the file is outside the provider's
        // configured paths; here that surfaces as a failed run.
        val inputUri = FileProvider.getUriForFile(
            context,
            context.packageName + ".fileprovider",
            inputFile
        )
        LogUtil.i(TAG, "uriIn--->$inputUri")
        // getSafParameter turns the content URI into an argument FFmpegKit can open: read-only
        // here, writable for the output.
        val safInput: String = FFmpegKitConfig.getSafParameter(context, inputUri, "r")
        // 创建输出URI
        val outputUri = FileProvider.getUriForFile(
            context,
            context.packageName + ".fileprovider",
            outputFile
        )
        val safOutput: String = FFmpegKitConfig.getSafParameter(context, outputUri, "w")

        // 生成动态滤镜命令
        val filterBuilder = StringBuilder()
        // Shifts the video's timestamps to start at zero, so the between(t,…) windows below are
        // measured from the first frame.
        filterBuilder.append("[0:v]setpts=PTS-STARTPTS[tmp0];")

        // Chains one overlay per image, each reading the previous label and writing the next. With
        // two images:
        // [0:v]setpts=PTS-STARTPTS[tmp0];[tmp0][1:v]overlay=enable='between(t,1.0,2.5)':x=(W-w)/2:y=H-h-100[tmp1];[tmp1][2:v]overlay=…[tmp2].
        // Image i is input i+1 because the video is input 0. x centres the image, and y puts its
        // bottom edge 100 pixels above the frame's.
        for (i in images.indices) {
            val subtitle = images[i]
            val currentOverlay = "[tmp" + i + "]"
            val nextOverlay = "[tmp" + (i + 1) + "]"

            if (i > 0) filterBuilder.append(";")
            filterBuilder.append(currentOverlay)
                .append("[" + (i + 1) + ":v]")
                .append("overlay=enable='between(t,")
                .append(subtitle.startTime)
                .append(",")
                .append(subtitle.endTime)
                .append(")':")
                .append("x=(W-w)/2:")
                .append("y=H-h-100")
                .append(nextOverlay)
        }

        // The last label, [tmpN] with N the image count, is the video stream mapped to the output;
        // audio from input 0 is copied when present.
        val filterComplex = filterBuilder.toString()

        // 构建输入文件部分
        val inputBuilder = StringBuilder()
        // Inputs are appended video first, then images in list order, which must match the [i+1:v]
        // indices used in the filter.
        inputBuilder.append("-i \"").append(safInput).append("\"")

        // 为每个子标题图片添加输入
        for (subtitle in images) {
            LogUtil.i(TAG, "imagePath--->" + subtitle.filePath)
            val bitmapUriIn =
                FileProvider.getUriForFile(
                    context,
                    context.packageName + ".fileprovider",
                    subtitle.filePath
                )
            LogUtil.i(TAG, "bitmapUriIn--->$bitmapUriIn")
            val safBitmapInput =
                FFmpegKitConfig.getSafParameter(context, bitmapUriIn, "r")
            inputBuilder.append(" -i \"").append(safBitmapInput).append("\"")
        }



        // 最终FFmpeg命令
        return (inputBuilder.toString() +
                " -filter_complex \"" + filterComplex + "\"" +
                " -map [tmp" + images.size + "]" +
                " -map 0:a?" +  // 第一个输入的音频流
                " -c:a copy" +  // 音频处理
                " -c:v mpeg4" +  // 视频编码
                " -preset fast" +
                " -crf 23" +
                " -y \"" + safOutput + "\"")
    }

    /**
     * 执行FFmpeg命令
     * @param command FFmpeg命令
     * @param callback 进度回调
     */
    private fun executeFFmpegCommand(command: String, callback: ProgressCallback?) {
        // Returns immediately; the lambda runs once on an FFmpegKit thread when the session ends.
        // Temporary images are deleted whether the run succeeds or fails.
        FFmpegKit.executeAsync(
            command
        ) { session ->
            if (session.returnCode.value == ReturnCode.SUCCESS) {
                Log.i(TAG, "ffmpeg 处理成功")
                callback?.onCompleted(true, "视频处理成功")
                // 清理临时文件
                cleanupTempFiles()
            } else {
                Log.i(TAG, "ffmpeg 处理失败" + session.returnCode)
                callback?.onCompleted(false, "视频处理失败")
                cleanupTempFiles()
            }
        }
    }

    /**
     * 清理临时文件
     */
    private fun cleanupTempFiles() {
        // 清理生成的子标题图片
        for (image in images) {
            try {
                image.filePath.delete()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 进度回调接口
     */
    interface ProgressCallback {
        /**
         * Called on the background executor thread.
         */
        fun onProgress(percent: Int)
        /**
         * Called on the executor thread for failures before FFmpeg starts, or on an FFmpegKit
         * thread once the session ends.
         */
        fun onCompleted(success: Boolean, message: String?)
    }

    companion object {
        private const val TAG = "PAGSubtitleGenerator"
    }
}
