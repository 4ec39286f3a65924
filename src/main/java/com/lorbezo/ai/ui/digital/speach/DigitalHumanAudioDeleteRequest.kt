package com.lorbezo.ai.ui.digital.speach

/**
 * 删除语音请求
 */
data class DigitalHumanAudioDeleteRequest(
    val audioId: String                 // 语音 ID
)
