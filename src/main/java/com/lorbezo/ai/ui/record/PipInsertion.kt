/*
 * Holds one picture-in-picture image or video placed on the video timeline, and is Serializable so
 * Java serialization can carry it.
 */
package com.lorbezo.ai.ui.record

import java.io.Serializable

/**
 * 画中画视频插入点（时间为视频时间轴毫秒）
 */
data class PipInsertion(
    val id: String,
    val startTime: Long,
    val endTime: Long,
    val templateName: String,
    val mediaPath: String, // 文件路径（视频或图片）
    val isVideo: Boolean, // true: 视频，false: 图片
    val label: String = "", // 标签文字（可选）
) : Serializable {
    /**
     * If endTime is before startTime, the duration is clamped to 0 rather than going negative.
     */
    fun getDurationMs(): Long = (endTime - startTime).coerceAtLeast(0)
}
