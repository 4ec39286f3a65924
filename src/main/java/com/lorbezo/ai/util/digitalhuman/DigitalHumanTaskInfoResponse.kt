/*
 * Holds a digital human task's status, start and end times, audio duration, generated videos,
 * cover image and error details, with a default for every field so the object can be built from
 * partial data.
 */
package com.lorbezo.ai.util.digitalhuman

import com.lorbezo.ai.bean.ScriptVideoBean

/**
 * Of the three timestamps, only sysTime defaults to 0 rather than null, while audioDuration and
 * canRegenerate cannot be null and default to 0.
 */
data class DigitalHumanTaskInfoResponse(
    val status: String? = null,      // 任务状态
    val endTime: Long? = null,         // 任务结束时间
    val startTime: Long? = null,     // 任务开始时间
    val sysTime: Long? = 0L,        // 系统时间
    val audioDuration: Long = 0L, // 音频时长
    val startTimeStr: String? = null, // 格式化的任务开始时间
    val endTimeStr: String? = null,   // 格式化的任务结束时间
    val videos: List<ScriptVideoBean>? = null,              // 视频列表
    val coverImg: String? = null ,    // 封面图片URL
    val digitalHumanSourceType: Int? = null, // 数字人形象类型
    val errorMessage: String? = null,  // 错误信息
    val canRegenerate: Int = 0 //当前任务是否能重试
)
