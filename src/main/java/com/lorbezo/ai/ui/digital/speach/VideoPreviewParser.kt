/*
 * Opens the address with MediaMetadataRetriever on the IO dispatcher and returns the video's
 * duration and an opening frame as VideoPreviewData. Any exception is logged and gives null, and
 * the retriever is released on every exit path.
 */
package com.lorbezo.ai.ui.digital.speach

import android.media.MediaMetadataRetriever
import com.lorbezo.ai.util.LogUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "VideoPreviewParser"

/**
 * 读取视频首帧与时长（网络地址或本地路径）。读不到时长时返回 null。
 */
internal suspend fun parseVideoPreview(url: String): VideoPreviewData? = withContext(Dispatchers.IO) {
    val retriever = MediaMetadataRetriever()
    try {
        if (url.startsWith("http://", true) || url.startsWith("https://", true)) {
            retriever.setDataSource(url, HashMap())
        } else {
            retriever.setDataSource(url)
        }
        // The early null return still runs the finally block, so the retriever is released even
        // when there is no duration.
        val durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            ?.toLongOrNull()
            ?: return@withContext null
        val cover = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        VideoPreviewData(cover, durationMs)
    } catch (e: Exception) {
        LogUtil.e(TAG, "读取视频预览失败: ${e.message}", e)
        null
    } finally {
        runCatching { retriever.release() }
    }
}
