package com.lorbezo.ai.ui.cover

import android.graphics.Bitmap

/**
 * 视频中的一帧（序号、时间戳与位图）。
 */
data class CoverFrame(
    val index: Int,
    val timeUs: Long,
    val bitmap: Bitmap,
)
