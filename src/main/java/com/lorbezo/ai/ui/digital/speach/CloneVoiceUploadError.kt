package com.lorbezo.ai.ui.digital.speach

/**
 * clone-voice 提交失败信息。
 */
data class CloneVoiceUploadError(
    val code: Int?,
    val message: String
)
