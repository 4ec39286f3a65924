package com.lorbezo.ai.ui.dev.pip

/**
 * PipConfig — pure data describing one picture-in-picture overlay's placement and style.
 *
 * @property mode             preset placement
 * @property sizeRatio        overlay size ratio
 * @property custom*          placement used by the custom mode, as ratios
 * @property shape            overlay shape
 * @property cornerRadiusRatio corner radius ratio
 * @property border*          overlay outline
 * @property shadow*          drop shadow under the overlay
 * @property animation        entry animation
 * @property visible          whether the overlay is shown
 * @property showStart/EndSec show window in seconds
 */
data class PipConfig(
    // layout
    val mode: PipMode = PipMode.CENTER_LANDSCAPE,
    val sizeRatio: Float = 0.50f,
    // custom placement
    val customLeftRatio: Float = 0.05f,
    val customTopRatio: Float = 0.05f,
    val customWidthRatio: Float = 0.40f,
    val customHeightRatio: Float = 0.30f,
    // shape
    val shape: PipShape = PipShape.ROUND_RECT,
    val cornerRadiusRatio: Float = 0.12f,
    // border
    val borderEnabled: Boolean = true,
    val borderWidthDp: Int = 3,
    val borderColor: Int = android.graphics.Color.WHITE,
    // shadow
    val shadowEnabled: Boolean = true,
    val shadowRadiusDp: Int = 16,
    val shadowOpacity: Float = 0.55f,
    val shadowDx: Int = 0,
    val shadowDy: Int = 6,
    // animation
    val animation: PipAnimation = PipAnimation.FADE_IN,
    // visibility + show window
    val visible: Boolean = true,
    val showStartSec: Float = 0f,
    val showEndSec: Float = -1f,
)
