/*
 * Holds one video clock result: raw PTS, its source, lock and fallback flags, and surface offset.
 */
package com.lorbezo.ai.util.pag

internal data class VideoClockDecision(
    val rawPtsUs: Long,
    val source: VideoClockSource,
    val justLocked: Boolean,
    val usedFallback: Boolean,
    val surfaceOffsetUs: Long
)
