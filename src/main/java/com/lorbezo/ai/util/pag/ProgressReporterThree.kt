package com.lorbezo.ai.util.pag

import kotlin.jvm.internal.Ref

internal class ProgressReporterThree(
    private val lastProgressPercent: Ref.IntRef,
    private val callback: NewDealPagUtil.ComposeCallback?
) : Function1<Number, Unit> {
    override fun invoke(progress: Number) {
        updateProgress(progress.toInt())
    }

    // Maps the stage progress into the 90..99 range of the overall progress and reports only changes.
    private fun updateProgress(muxProgress: Int) {
        // Negative input falls back to 90.
        val percent = (90 + muxProgress * 20 / 100).coerceIn(90, 99)
        if (percent != lastProgressPercent.element) {
            callback?.onProgress(percent, -1L)
            lastProgressPercent.element = percent
        }
    }
}
