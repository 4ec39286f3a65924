package com.lorbezo.ai.util.digitalhuman

// 请求参数
data class DigitalHumanTaskInfoRequest(
    val id: Long
)
