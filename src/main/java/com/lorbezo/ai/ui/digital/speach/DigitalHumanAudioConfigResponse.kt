package com.lorbezo.ai.ui.digital.speach

/**
 * 语音配置接口响应数据模型
 */
data class DigitalHumanAudioConfigResponse(
    val readingText: String? = null,    // 朗读示例文案
    val maxRecordingTime: Int? = null,  // 最大录制时长
    val warmReminderTitle: String? = null,      // 温馨提示标题
    val warmReminderContent: String? = null     // 温馨提示内容
)
