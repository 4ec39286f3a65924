/*
 * Each constant pairs with a Chinese label held in displayName.
 */
package com.lorbezo.ai.ui.dev.pip

/** 画中画入场动画 */
enum class PipAnimation(val displayName: String) {
    NONE("无"),
    FADE_IN("淡入"),
    SCALE_IN("放大"),
    SLIDE_FROM_RIGHT("从右滑入"),
    SLIDE_FROM_LEFT("从左滑入"),
    SLIDE_FROM_TOP("从上滑入"),
    SLIDE_FROM_BOTTOM("从下滑入"),
}
