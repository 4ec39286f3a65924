package com.lorbezo.ai.ui.effects

data class FaceTrack(
    val videoWidth: Int,
    val videoHeight: Int,
    val durationMs: Long,
    val frames: List<FaceFocusFrame>
) {
    /**
     * Returns the interpolated focus frame at [timeMs]. [maxGapMs] is the
     * longest span the track may bridge when the request falls between samples;
     * longer holes mean "no face detected here, do not animate".
     */
    fun frameAt(timeMs: Long, maxGapMs: Long = 900L): FaceFocusFrame? {
        if (frames.isEmpty()) return null
        val clamped = timeMs.coerceIn(0L, durationMs.coerceAtLeast(0L))
        // This requires frames sorted by ascending timeMs. With duplicate times, any matching
        // sample may be returned.
        val index = frames.binarySearch { it.timeMs.compareTo(clamped) }
        if (index >= 0) return frames[index].copy(timeMs = clamped)

        // On a miss, index is -(insertionPoint) - 1, so previous is frames[ip - 1] and next is
        // frames[ip]. For example, with times [0, 500] and 200 requested, index is -2, giving
        // frames[0] and frames[1].
        val insertionPoint = -index
        val previous = frames.getOrNull(insertionPoint - 2)
        val next = frames.getOrNull(insertionPoint - 1)
        if (previous == null) {
            // Before the first sample. Hold the first face briefly only when it
            // is close to the requested time; otherwise treat this as "no face".
            return next
                ?.takeIf { it.timeMs - clamped <= maxGapMs }
                ?.copy(timeMs = clamped)
        }
        if (next == null) {
            // After the last sample. Hold the last face only for short gaps.
            return previous
                ?.takeIf { clamped - it.timeMs <= maxGapMs }
                ?.copy(timeMs = clamped)
        }

        val span = next.timeMs - previous.timeMs
        // Both ends could be held up to maxGapMs, so at most 2 * maxGapMs is bridged (1800 ms by
        // default).
        if (span > maxGapMs * 2L) return null
        // The coercion keeps the division non-zero and the fraction within [0, 1].
        val fraction = ((clamped - previous.timeMs).toFloat() / span.coerceAtLeast(1L)).coerceIn(0f, 1f)
        return FaceFocusFrame(
            timeMs = clamped,
            centerX = lerp(previous.centerX, next.centerX, fraction),
            centerY = lerp(previous.centerY, next.centerY, fraction),
            radius = lerp(previous.radius, next.radius, fraction),
            faceCenterX = lerp(previous.faceCenterX, next.faceCenterX, fraction),
            faceCenterY = lerp(previous.faceCenterY, next.faceCenterY, fraction),
            faceWidth = lerp(previous.faceWidth, next.faceWidth, fraction),
            faceHeight = lerp(previous.faceHeight, next.faceHeight, fraction)
        )
    }

    private fun lerp(start: Float, end: Float, fraction: Float): Float = start + (end - start) * fraction
}
