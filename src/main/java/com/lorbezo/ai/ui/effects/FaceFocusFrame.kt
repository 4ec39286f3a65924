package com.lorbezo.ai.ui.effects

import android.graphics.Matrix
import kotlin.math.min

/**
 * A single resolved focus frame in a face-tracking clip.
 *
 * center + radius are normalised to the [0, 1] video frame. The optional
 * [faceCenterX]/[faceCenterY]/[faceWidth]/[faceHeight] describe the face
 * bounding box and default to 0.
 */
data class FaceFocusFrame(
    val timeMs: Long,
    val centerX: Float,
    val centerY: Float,
    val radius: Float,
    val faceCenterX: Float = 0f,
    val faceCenterY: Float = 0f,
    val faceWidth: Float = 0f,
    val faceHeight: Float = 0f
) {
    /**
     * Returns the matrix that maps the PAG transparent-hole sequence onto this
     * frame's video coordinates. Returns null if the layout is degenerate.
     */
    fun pagMaskMatrix(
        track: FaceTrack,
        viewportWidth: Int,
        viewportHeight: Int,
        pagWidth: Int,
        pagHeight: Int,
        pagHoleRadius: Float
    ): Matrix? {
        if (
            viewportWidth <= 0 || viewportHeight <= 0 ||
            track.videoWidth <= 0 || track.videoHeight <= 0 ||
            pagWidth <= 0 || pagHeight <= 0 || pagHoleRadius <= 0f
        ) {
            return null
        }

        // The video is scaled uniformly to fit inside the viewport. For example, a 1920x1080 video
        // in a 1080x1920 viewport gives min(0.5625, 1.78) = 0.5625 and draws at 1080x607.5.
        val fitScale = min(
            viewportWidth.toFloat() / track.videoWidth.toFloat(),
            viewportHeight.toFloat() / track.videoHeight.toFloat()
        )
        val videoDrawWidth = track.videoWidth * fitScale
        val videoDrawHeight = track.videoHeight * fitScale
        // This centres the fitted video, so the spare space is split evenly. In the example,
        // offsetY = (1920 - 607.5) / 2 = 656.25.
        val offsetX = (viewportWidth - videoDrawWidth) * 0.5f
        val offsetY = (viewportHeight - videoDrawHeight) * 0.5f
        val centerPxX = offsetX + centerX * videoDrawWidth
        val centerPxY = offsetY + centerY * videoDrawHeight
        // The radius is relative to the shorter video side. For example, 0.25 * 1080 * 0.5625 ≈
        // 151.9 px.
        val radiusPx = radius * min(track.videoWidth, track.videoHeight) * fitScale
        if (radiusPx <= 0f) return null
        // The uniform scale makes the PAG hole radius equal the on-screen face radius.
        val scale = radiusPx / pagHoleRadius
        return Matrix().apply {
            // The translation moves the scaled composition centre onto the face centre.
            setValues(
                floatArrayOf(
                    scale, 0f, centerPxX - pagWidth * 0.5f * scale,
                    0f, scale, centerPxY - pagHeight * 0.5f * scale,
                    0f, 0f, 1f
                )
            )
        }
    }
}
