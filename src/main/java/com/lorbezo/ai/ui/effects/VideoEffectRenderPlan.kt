/*
 * Holds the closeable resources and face-tracking controllers built for one render. onRenderFrame
 * moves each controller to the source time. release closes every resource, ignoring close errors,
 * and empties both lists.
 */
package com.lorbezo.ai.ui.effects

class VideoEffectRenderPlan {
    /** 字幕落入视频画面的 glEffect 层数量（人脸遮罩等） */
    var videoEffectLayerCount: Int = 0

    /**
     * Picture-in-picture layers go after the effect layers; with 2 effect layers the base index is
     * 2.
     */
    val pipInsertBaseIndex: Int
        get() = videoEffectLayerCount

    internal val releasables = mutableListOf<AutoCloseable>()
    /** 跟随视频时间驱动遮罩 */
    internal val faceTrackingControllers = mutableListOf<FaceTrackingEffectController>()

    fun onRenderFrame(sourceTimeMs: Long) {
        faceTrackingControllers.forEach { it.renderAt(sourceTimeMs) }
    }

    fun release() {
        releasables.forEach { runCatching { it.close() } }
        releasables.clear()
        faceTrackingControllers.clear()
    }
}
