/*
 * Estimates how long video composition will take, then maps elapsed time or a reported percentage
 * onto display progress from a phase's start value up to at most 99.
 */
package com.lorbezo.ai.util

/** 合成进度估算，进度上限为 99 */
object ComposeProgressEstimator {

    private const val MIN_ESTIMATE_MS = 5_000L
    private const val MAX_ESTIMATE_MS = 10 * 60_000L
    /** 估算时长的放大比例（百分比） */
    private const val ESTIMATE_SCALE_PERCENT = 135L
    private const val FIXED_FINALIZE_ALLOWANCE_MS = 5_000L

    /**
     * 根据视频时长估算「从 phase 起点 → 99%」所需墙钟毫秒。
     * 使用 `视频时长 ms × 1.35 + 收尾余量` 计算，并限制在上下限之间；时长无效时返回 60 秒。
     */
    fun estimateComposeDurationMs(videoDurationUs: Long): Long {
        if (videoDurationUs <= 0L) return 60_000L
        val durationMs = videoDurationUs / 1000L
        // A 20 s video (20_000_000 µs) gives 20_000 ms, scaled to 27_000 ms, plus 5_000 = 32_000
        // ms; videos longer than about 440 s hit the 10-minute cap.
        val scaledMs = durationMs * ESTIMATE_SCALE_PERCENT / 100L
        return (scaledMs + FIXED_FINALIZE_ALLOWANCE_MS).coerceIn(MIN_ESTIMATE_MS, MAX_ESTIMATE_MS)
    }

    /** 按已用时间推进：[phaseStartProgress] → 99 */
    fun fromElapsed(phaseStartProgress: Int, elapsedMs: Long, estimatedDurationMs: Long): Int {
        val start = phaseStartProgress.coerceIn(0, 98)
        val estimate = estimatedDurationMs.coerceAtLeast(1L)
        val remaining = 99 - start
        val ratio = elapsedMs.coerceIn(0L, estimate)
        // Start 40 with 16_000 of 32_000 ms elapsed gives 40 + 59 * 16_000 / 32_000 = 69; capping
        // elapsed at the estimate holds the result at 99 once time runs over.
        val display = start + (remaining * ratio / estimate).toInt()
        return display.coerceIn(start, 99)
    }

    /** 将上报的 0–100 进度映射到 [phaseStartProgress] → 99 区间 */
    fun fromReportedPercent(phaseStartProgress: Int, reportedPercent: Int): Int {
        val start = phaseStartProgress.coerceIn(0, 98)
        val remaining = 99 - start
        val p = reportedPercent.coerceIn(0, 100)
        return (start + remaining * p / 100).coerceIn(start, 99)
    }
}
