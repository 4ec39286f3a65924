package com.lorbezo.ai.util.pag

internal class PcmChunkTimeline(
    private val sampleRate: Int
) {
    init {
        require(sampleRate > 0) { "invalid sample rate: $sampleRate" }
    }

    private var nextContinuousPtsUs: Long? = null
    private var lastDecoderPtsUs: Long? = null

    // Trusts the decoder PTS only while it is valid and strictly increasing;
    // otherwise continues from the end of the previous chunk.
    fun next(decoderPtsUs: Long, frameCount: Int): Long {
        val previousDecoderPtsUs = lastDecoderPtsUs
        val useDecoderPts =
            decoderPtsUs >= 0L &&
                (previousDecoderPtsUs == null || decoderPtsUs > previousDecoderPtsUs)
        // A first chunk with an unusable PTS starts at 0.
        val ptsUs = if (useDecoderPts) decoderPtsUs else nextContinuousPtsUs ?: 0L

        if (useDecoderPts) {
            lastDecoderPtsUs = decoderPtsUs
        }

        // Step is frames × 1e6 / sampleRate, truncated. For example, 1024 frames at 48000 Hz gives
        // 21333 µs. Negative frame counts add nothing.
        nextContinuousPtsUs =
            ptsUs + (frameCount.coerceAtLeast(0) * 1_000_000L / sampleRate)
        return ptsUs
    }
}
