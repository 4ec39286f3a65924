package com.lorbezo.ai.util.pag

import kotlin.jvm.internal.Ref

internal class ProgressReporterOne(
    private val lastProgressPercent: Ref.IntRef,
    private val callback: NewDealPagUtil.ComposeCallback?
) : Function1<Number, Unit> {
    override fun invoke(progress: Number) {
        updateProgress(progress.toInt())
    }

    // Maps the stage progress into the 90..99 range of the overall progress and reports only changes.
    private fun updateProgress(muxProgress: Int) {
        // Each input point adds 0.2 with integer division: 25 gives 95, 45 and above clamp to 99.
        val percent = (90 + muxProgress * 20 / 100).coerceIn(90, 99)
        if (percent != lastProgressPercent.element) {
            callback?.onProgress(percent, -1L)
            lastProgressPercent.element = percent
        }
    }
}
