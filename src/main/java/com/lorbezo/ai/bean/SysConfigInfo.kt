package com.lorbezo.ai.bean

/**
 * Only businessHints has a default; every other field must be passed, even as null.
 */
data class SysConfigInfo(
    val touristSwitch: Int?,
    val feedbackUrl: String?,
    val videoConfig: VideoConfig?,
    val agentSwitch:Int?,
    val agentForbidden:Int?,
    // 业务提示文案（键见 util.BusinessHintKeys），未下发时为 null
    val businessHints: Map<String, String>? = null,
)
