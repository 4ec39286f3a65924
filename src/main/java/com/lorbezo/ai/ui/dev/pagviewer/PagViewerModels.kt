package com.lorbezo.ai.ui.dev.pagviewer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.RectF
import android.media.MediaMetadataRetriever

/** 裁剪调试页当前打开的弹窗，NONE 表示没有弹窗。 */
enum class CropDialog {
    NONE,
    CONTROL_CENTER,
    ANCHOR_PICKER,
    COMPARE,
    EDITABLE_BOUNDS,
    LAYER_INFO,
    NAMED_PICKER,
    PROGRESS,
    RATIO_PICKER,
    RATIO_SLIDER,
}

/**
 * 按资源命名得出的裁剪策略：对齐方式（PAGLayoutOptions.alignment）、推荐画布宽度比例（x:16，null 表示沿用当前比例）与说明。
 */
data class AssetCropRule(
    val label: String,
    val alignment: Int,
    val recommendedRatioWidth: Float?,
    val description: String,
)

/** 某个图层在当前画布中的展示区域；path 为从资源名开始的图层路径，用于两套数据逐项对比。 */
data class LayerDisplayInfo(
    val path: String,
    val layerName: String,
    val depth: Int,
    val layerType: Int,
    val displayBounds: RectF,
)

/**
 * 可替换的图片占位：editableIndex 为 PAG 中的可编辑索引，image 为替换素材路径（null 表示未替换），
 * defaultImage 为列表里显示的缩略图。
 */
data class EditableItem(
    val editableIndex: Int,
    val title: String,
    val image: String? = null,
    val defaultImage: Bitmap? = null,
)

/** assets/test/pagviewer 读取失败时使用的资源列表。 */
val FALLBACK_PAG_ASSETS: List<String> = listOf("全.pag", "上-横.pag", "下-横.pag", "中-横.pag", "中-竖.pag", "audio.pag")

/** 缩略图最长边（像素）。 */
private const val THUMBNAIL_SIZE = 256

/**
 * 替换素材的缩略图：图片按采样率缩小解码，视频取首帧；都取不到时返回 null。
 */
fun thumbnail(path: String): Bitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, bounds)
    if (bounds.outWidth > 0 && bounds.outHeight > 0) {
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= THUMBNAIL_SIZE) sample *= 2
        return BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
    }
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(path)
        val frame = retriever.getFrameAtTime(0) ?: return null
        val scale = THUMBNAIL_SIZE.toFloat() / maxOf(frame.width, frame.height)
        if (scale >= 1f) frame
        else Bitmap.createScaledBitmap(frame, (frame.width * scale).toInt().coerceAtLeast(1), (frame.height * scale).toInt().coerceAtLeast(1), true)
    } catch (_: Exception) {
        null
    } finally {
        runCatching { retriever.release() }
    }
}

/** 视频时长（微秒）；图片或读取失败时为 0。 */
fun videoDuration(path: String): Long {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(path)
        val hasVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) == "yes"
        val ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        if (hasVideo) ms * 1000L else 0L
    } catch (_: Exception) {
        0L
    } finally {
        runCatching { retriever.release() }
    }
}
