package com.lorbezo.ai.ui.digital.speach

/**
 * 生成语音样本响应
 */
data class DigitalHumanAudioGenerateResponse(
    val audioId: String?                // 语音 ID
)
