/*
 * Converts a millisecond start and end into a microsecond PagLayerWindow whose ends are rounded up
 * to frame boundaries and which spans at least one frame.
 */
package com.lorbezo.ai.util.pag

import kotlin.math.ceil

internal object PagTimelineMath {
    fun alignWindowAtOrAfter(
        startMs: Long,
        endMs: Long,
        frameRate: Double,
    ): PagLayerWindow {
        // Non-finite, zero or negative rates fall back to 30 fps.
        val safeFrameRate = frameRate.takeIf { it.isFinite() && it > 0.0 }
            ?: DEFAULT_FRAME_RATE
        val safeStartUs = startMs.coerceAtLeast(0L) * 1000L
        val safeEndUs = endMs.coerceAtLeast(startMs).coerceAtLeast(0L) * 1000L
        val alignedStart = alignAtOrAfter(safeStartUs, safeFrameRate)
        val alignedEnd = alignAtOrAfter(safeEndUs, safeFrameRate).let { aligned ->
            if (aligned <= alignedStart) {
                // At 30 fps, a start and end of 100 ms both align to 100000 µs, so the end moves
                // one frame on, to 133334 µs.
                frameToUs(timeToFrameCeil(safeStartUs, safeFrameRate) + 1L, safeFrameRate)
            } else {
                aligned
            }
        }
        return PagLayerWindow(alignedStart, alignedEnd)
    }

    private fun alignAtOrAfter(timeUs: Long, frameRate: Double): Long {
        return frameToUs(timeToFrameCeil(timeUs, frameRate), frameRate)
    }

    private fun timeToFrameCeil(timeUs: Long, frameRate: Double): Long {
        // The epsilon keeps a time already on a frame, after floating-point error, from rounding
        // up to the next one.
        return ceil(timeUs * frameRate / MICROS_PER_SECOND - FRAME_EPSILON).toLong()
    }

    private fun frameToUs(frameIndex: Long, frameRate: Double): Long {
        return ceil(frameIndex * MICROS_PER_SECOND / frameRate - FRAME_EPSILON).toLong()
    }

    private const val MICROS_PER_SECOND = 1_000_000.0
    private const val DEFAULT_FRAME_RATE = 30.0
    private const val FRAME_EPSILON = 0.0000001
}
