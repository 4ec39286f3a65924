/*
 * Converts an AAC encoder's priming delay from samples to microseconds and shifts raw presentation
 * timestamps back by it, dropping any that land before zero.
 */
package com.lorbezo.ai.util.pag

internal object AacTimelineMath {

    fun primingCompensationUs(
        firstRawPtsUs: Long,
        encoderDelaySamples: Int,
        sampleRate: Int
    ): Long {
        if (firstRawPtsUs < 0L || encoderDelaySamples <= 0 || sampleRate <= 0) {
            return 0L
        }
        // Integer division truncates, so 1024 samples at 48000 Hz gives 21333 us.
        return encoderDelaySamples.toLong() * 1_000_000L / sampleRate
    }

    fun mapOutputPtsUs(rawPtsUs: Long, primingCompensationUs: Long): Long? {
        val outputUs = rawPtsUs - primingCompensationUs.coerceAtLeast(0L)
        return if (outputUs < 0L) null else outputUs
    }
}
