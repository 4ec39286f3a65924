package com.lorbezo.ai.util

/**
 * 系统配置 businessHints 中业务提示文案的键。
 */
object BusinessHintKeys {
    /** 数字人视频（含克隆声音）积分不足时的提示 */
    const val DIGITAL_HUMAN_VIDEO_POINTS_INSUFFICIENT = "digital_human_video_points_insufficient"
}
