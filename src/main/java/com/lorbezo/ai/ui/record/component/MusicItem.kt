package com.lorbezo.ai.ui.record.component

/**
 * 背景音乐数据类
 */
data class MusicItem(
    val fileName: String,
    val displayName: String
)
