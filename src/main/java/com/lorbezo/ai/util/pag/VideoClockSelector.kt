/*
 * Picks, over the first few frames, whether video time should follow the surface clock or the
 * decoder clock, then gives a time for every frame. Each choose call measures both clocks against
 * the previous call. While undecided, it collects surface-minus-decoder offsets and locks to the
 * surface, shifted by that offset, when the offsets agree closely; otherwise it locks to the
 * decoder. Calls must arrive in frame order.
 */
package com.lorbezo.ai.util.pag

import kotlin.math.abs

internal class VideoClockSelector(
    private val evaluationFrameCount: Int = 5,
    nominalFrameDurationUs: Long = 33_333L
) {
    /**
     * With the default 33,333 µs frame, the limits come to 250,000 µs gap, 8,333 µs spread and
     * 100,000 µs absolute offset.
     */
    private val maximumFrameGapUs = maxOf(250_000L, nominalFrameDurationUs * 4)
    private val maximumOffsetSpreadUs = maxOf(5_000L, nominalFrameDurationUs / 4)
    private val maximumAbsoluteOffsetUs = maxOf(100_000L, nominalFrameDurationUs * 2)
    private val offsetsUs = mutableListOf<Long>()
    private var evaluatedFrames = 0
    private var surfaceCandidateValid = true
    private var previousDecoderPtsUs = Long.MIN_VALUE
    private var previousSurfacePtsUs = Long.MIN_VALUE

    var surfaceOffsetUs: Long = 0L
        private set

    var lockedSource: VideoClockSource = VideoClockSource.UNDECIDED
        private set

    fun choose(decoderPtsUs: Long, surfacePtsUs: Long): VideoClockDecision {
        val surfaceAdvanced = surfacePtsUs >= 0L && (
            previousSurfacePtsUs == Long.MIN_VALUE || surfacePtsUs > previousSurfacePtsUs
            )
        val decoderAdvanced = decoderPtsUs >= 0L && (
            previousDecoderPtsUs == Long.MIN_VALUE || decoderPtsUs > previousDecoderPtsUs
            )
        // On the first call both deltas are zero, since the Long.MIN_VALUE sentinel means no
        // earlier stamp exists.
        val surfaceDelta = if (previousSurfacePtsUs == Long.MIN_VALUE) 0L else surfacePtsUs - previousSurfacePtsUs
        val decoderDelta = if (previousDecoderPtsUs == Long.MIN_VALUE) 0L else decoderPtsUs - previousDecoderPtsUs
        // Equal jumps on both clocks, within the spread limit, still count as normal even beyond
        // the frame-gap limit.
        val consistentDelta = surfaceDelta > 0L && decoderDelta > 0L &&
            abs(surfaceDelta - decoderDelta) <= maximumOffsetSpreadUs
        val surfaceDeltaNormal = previousSurfacePtsUs == Long.MIN_VALUE ||
            surfaceDelta in 1..maximumFrameGapUs || consistentDelta
        val decoderDeltaNormal = previousDecoderPtsUs == Long.MIN_VALUE ||
            decoderDelta in 1..maximumFrameGapUs || consistentDelta
        var decisionChanged = false

        if (lockedSource == VideoClockSource.UNDECIDED) {
            evaluatedFrames++
            if (!surfaceAdvanced || !surfaceDeltaNormal) surfaceCandidateValid = false
            if (surfaceAdvanced && decoderAdvanced && surfaceDeltaNormal && decoderDeltaNormal) {
                offsetsUs.add(surfacePtsUs - decoderPtsUs)
            }
            val requiredFrames = evaluationFrameCount.coerceAtLeast(1)
            if (evaluatedFrames >= requiredFrames) {
                // With no offsets collected, both spread and median become Long.MAX_VALUE, so the
                // surface checks fail.
                val offsetSpreadUs = offsetsUs.maxOrNull()?.minus(offsetsUs.minOrNull() ?: 0L) ?: Long.MAX_VALUE
                // With the default five frames, at least four accepted offsets are needed.
                val minimumAcceptedOffsets = maxOf(2, evaluationFrameCount - 1)
                val medianOffsetUs = offsetsUs.takeIf { it.isNotEmpty() }
                    ?.sorted()
                    ?.get(offsetsUs.size / 2)
                    ?: Long.MAX_VALUE
                if (
                    surfaceCandidateValid &&
                    offsetsUs.size >= minimumAcceptedOffsets &&
                    offsetSpreadUs <= maximumOffsetSpreadUs &&
                    abs(medianOffsetUs) <= maximumAbsoluteOffsetUs &&
                    decoderAdvanced &&
                    decoderDeltaNormal
                ) {
                    lockedSource = VideoClockSource.SURFACE
                    surfaceOffsetUs = surfacePtsUs - decoderPtsUs
                    decisionChanged = true
                } else if (!surfaceCandidateValid || evaluatedFrames >= requiredFrames + 3) {
                    lockedSource = VideoClockSource.DECODER
                    decisionChanged = true
                }
            }
        }

        val currentSurfaceOffsetUs = surfacePtsUs - decoderPtsUs
        // Once locked to the surface, a frame whose offset drifts past the spread limit falls back
        // to decoder time; frames where the decoder stalled or jumped skip this check.
        val trackedOffsetStable = lockedSource != VideoClockSource.SURFACE ||
            !decoderAdvanced ||
            !decoderDeltaNormal ||
            abs(currentSurfaceOffsetUs - surfaceOffsetUs) <= maximumOffsetSpreadUs
        val usingSurface = lockedSource == VideoClockSource.SURFACE &&
            surfaceAdvanced && surfaceDeltaNormal && trackedOffsetStable
        val chosenPtsUs = if (usingSurface) surfacePtsUs - surfaceOffsetUs else decoderPtsUs
        previousDecoderPtsUs = decoderPtsUs
        // Negative surface stamps are not stored, so the next delta is measured from the last
        // valid one.
        if (surfacePtsUs >= 0L) previousSurfacePtsUs = surfacePtsUs
        return VideoClockDecision(
            rawPtsUs = chosenPtsUs,
            source = if (usingSurface) VideoClockSource.SURFACE else VideoClockSource.DECODER,
            justLocked = decisionChanged,
            usedFallback = lockedSource == VideoClockSource.SURFACE && !usingSurface,
            surfaceOffsetUs = surfaceOffsetUs
        )
    }
}
