package com.lorbezo.ai.ui.digital.speach

/**
 * 音频列表项
 */
data class DigitalHumanAudioItem(
    val voiceUrl: String?,              // 语音原始（可能为空）
    val voiceId: String?,               // 语音 ID
    val voiceUrlDemo: String?,          // DEMO 语音（可能为空）
    val audioId: String?                // audioId
)
