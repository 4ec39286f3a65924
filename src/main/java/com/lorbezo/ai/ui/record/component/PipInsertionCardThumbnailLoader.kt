/*
 * Stores a media path and video flag; invoking it from a coroutine returns loadFirstFrame's
 * nullable Bitmap.
 */
package com.lorbezo.ai.ui.record.component

import android.graphics.Bitmap

/**
 * PipInsertionCard 的缩略图加载：在协程中读取媒体首帧。
 */
internal class PipInsertionCardThumbnailLoader(
    private val mediaPath: String,
    private val isVideo: Boolean
) {
    suspend operator fun invoke(): Bitmap? = loadFirstFrame(mediaPath, isVideo)
}
