package com.lorbezo.ai.ui.dev.noise

/**
 * 降噪处理统计：procUs* 为单帧处理耗时（微秒），rtf* 为实时率，metric* 为处理器返回的指标值。
 */
data class ProcessingStats(
    val mode: NoiseMode,
    val frames: Long,
    val wallMs: Long,
    val procUsP50: Long,
    val procUsP95: Long,
    val procUsMax: Long,
    val procUsMean: Long,
    val rtfMean: Float,
    val rtfP95: Float,
    val rtfMax: Float,
    val metricLast: Float,
    val metricMean: Float,
)
