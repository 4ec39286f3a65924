package com.lorbezo.ai.bean

// 调用火山引擎的返回参数
data class HuoShanReturnSubtitle(
    val id: String,
    val code: Int,
    val message: String,
    val duration: Float,
    val utterances: List<SubtitleInfo>?
)
