package com.lorbezo.ai.bean

/**
 * No field has a default, so each must be passed, even as null.
 */
data class SysConfigInfo(
    val touristSwitch: Int?,
    val feedbackUrl: String?,
    val videoConfig: VideoConfig?,
    val agentSwitch:Int?,
    val agentForbidden:Int?,
)
