/*
 * Copies the shared scale and pan state onto a graphics layer each time the layer block runs, so
 * gesture updates move the video without a relayout.
 */
package com.lorbezo.ai.ui.pip

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.GraphicsLayerScope

/**
 * 视频层的 graphicsLayer 变换：应用当前缩放与平移。
 *
 * 与 [ZoomablePipTransform] 共享 `curScale`/`curOffsetX`/`curOffsetY`。
 */
internal class CropTransformLayer(
    private val curScale: MutableState<Float>,
    private val curOffsetX: MutableState<Float>,
    private val curOffsetY: MutableState<Float>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(layer: GraphicsLayerScope) {
        // One value drives both axes, so the aspect ratio is kept.
        val scale = curScale.value
        layer.scaleX = scale
        layer.scaleY = scale
        layer.translationX = curOffsetX.value
        layer.translationY = curOffsetY.value
    }
}
