package com.lorbezo.ai.util.pag

import kotlin.jvm.internal.Ref

internal class ProgressReporterTwo(
    private val lastProgressPercent: Ref.IntRef,
    private val callback: NewDealPagUtil.ComposeCallback?
) : Function1<Number, Unit> {
    override fun invoke(progress: Number) {
        // Fractional progress is truncated by toInt before mapping.
        updateProgress(progress.toInt())
    }

    // Maps the stage progress into the 90..99 range of the overall progress and reports only changes.
    private fun updateProgress(muxProgress: Int) {
        // Input 10 yields 92, and input 50 yields 100, which is clamped to 99.
        val percent = (90 + muxProgress * 20 / 100).coerceIn(90, 99)
        // The last percent is kept in the caller's ref, so repeats are suppressed across calls.
        if (percent != lastProgressPercent.element) {
            callback?.onProgress(percent, -1L)
            lastProgressPercent.element = percent
        }
    }
}
