package com.lorbezo.ai.bean

import java.io.Serializable

// 字幕强调样式 实体类
data class SubtitleEmphasis(
    val type: String? = null,
    val bold: Boolean? = null,
    val color: String? = null,
    val fontSize: Float? = null
) : Serializable
