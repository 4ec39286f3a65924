/*
 * Only fileUrl is required; wordsPerLine and audioDuration fall back to empty and 0L.
 */
package com.lorbezo.ai.bean

data class WavUrlSubmitBean(
    val fileUrl: String,
    val wordsPerLine: String = "", // 可选字段，使用默认值
    val audioDuration: Long = 0L   // 可选字段，使用默认值
)
