/*
 * Carries a picture-in-picture video crop result: the source path, pan and zoom transform,
 * container size, target aspect ratio and trim window.
 */
package com.lorbezo.ai.ui.pip

import androidx.compose.ui.unit.IntSize

data class PipVideoCropResult(
    val videoPath: String,
    val scale: Float,
    val offsetX: Float,
    val offsetY: Float,
    val containerSize: IntSize,
    val targetRatio: Float,
    /** 视频媒体裁剪起始（ms） */
    val trimStartMs: Long,
    /** 视频媒体裁剪结束（ms） */
    val trimEndMs: Long
)
