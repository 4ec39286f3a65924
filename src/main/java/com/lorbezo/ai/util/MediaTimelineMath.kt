/*
 * Pure microsecond timeline helpers that align audio with video and turn capture times into
 * monotonic presentation times that skip paused spans.
 */
package com.lorbezo.ai.util

import kotlin.jvm.JvmStatic

/**
 * 时间轴纯函数。
 */
object MediaTimelineMath {

    @JvmStatic
    fun leadingSilenceSampleCount(
        firstAudioPtsUs: Long?,
        firstVideoPtsUs: Long?,
        sampleRate: Int,
    ): Long {
        // A non-positive rate, a missing audio start or a negative audio start all mean no
        // padding.
        if (sampleRate <= 0) return 0
        val aud = firstAudioPtsUs ?: return 0
        if (aud < 0) return 0
        val videoStart =
            listOfNotNull(aud, firstVideoPtsUs)
                .filter { it >= 0 }
                .minOrNull() ?: aud
        val lead = (aud - videoStart).coerceAtLeast(0L)
        // Adding 500_000 rounds to the nearest sample. With audio at 100_000 us, video at 50_000
        // us and 48000 Hz, 50_000 × 48000 / 1_000_000 gives 2400 samples.
        return ((lead * sampleRate + 500_000L) / 1_000_000L)
    }

    @JvmStatic
    fun mapCapturePtsUs(
        captureTimeUs: Long,
        timelineStartUs: Long,
        totalPausedTimeUs: Long,
        lastPtsUs: Long,
    ): Long {
        val pts = (captureTimeUs - timelineStartUs - totalPausedTimeUs).coerceAtLeast(0L)
        // A mapped value at or below lastPtsUs becomes lastPtsUs + 1000, so the output stays
        // strictly increasing.
        return if (pts <= lastPtsUs) lastPtsUs + 1000L else pts
    }

    @JvmStatic
    fun pauseDurationUs(pauseStartUs: Long, resumeCompletedUs: Long): Long {
        return (resumeCompletedUs - pauseStartUs).coerceAtLeast(0L)
    }

    /** 采集时间是否不早于给定下限 */
    @JvmStatic
    fun isCaptureAtOrAfter(captureTimeUs: Long, captureFloorUs: Long): Boolean =
        captureTimeUs >= captureFloorUs
}
