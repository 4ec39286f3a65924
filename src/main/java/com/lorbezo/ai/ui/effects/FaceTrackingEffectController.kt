package com.lorbezo.ai.ui.effects

import org.libpag.PAGFile

/**
 * Positions a PAG composition over the tracked face for a given source time.
 */
class FaceTrackingEffectController(
    private val track: FaceTrack,
    private val file: PAGFile,
    private val viewportWidth: Int,
    private val viewportHeight: Int,
    private val pagHoleRadius: Float
) {
    /**
     * This sentinel sits below every clamped time, so the first visible frame is always applied.
     */
    private var lastFrameTimeMs: Long = Long.MIN_VALUE

    fun renderAt(sourceTimeMs: Long) {
        // No face at this time (or only across a long gap) hides the effect.
        val frame = track.frameAt(sourceTimeMs)
        if (frame == null) {
            file.setVisible(false)
            lastFrameTimeMs = Long.MIN_VALUE
            return
        }
        // Requests past the clip end clamp to the same time, so the matrix is not reapplied.
        if (frame.timeMs == lastFrameTimeMs) return
        lastFrameTimeMs = frame.timeMs

        val matrix = frame.pagMaskMatrix(
            track = track,
            viewportWidth = viewportWidth,
            viewportHeight = viewportHeight,
            pagWidth = file.width(),
            pagHeight = file.height(),
            pagHoleRadius = pagHoleRadius
        )
        if (matrix == null) {
            file.setVisible(false)
            return
        }

        file.setVisible(true)
        file.setMatrix(matrix)
    }
}
