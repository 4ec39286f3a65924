package com.lorbezo.ai.ui.digital.speach

/**
 * 生成语音样本请求
 */
data class DigitalHumanAudioGenerateRequest(
    val audioUrl: String                // 音频 URL
)
