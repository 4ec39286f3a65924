/*
 * Preset picture-in-picture placements, each paired with a display label.
 */
package com.lorbezo.ai.ui.dev.pip

/** 画中画预设位置。 */
enum class PipMode(val displayName: String) {
    FULLSCREEN("全屏"),
    CENTER_LANDSCAPE("居中横屏"),
    CENTER_PORTRAIT("居中竖屏"),
    TOP("置于顶部"),
    BOTTOM("置于底部"),
    CUSTOM("自定义")
}
