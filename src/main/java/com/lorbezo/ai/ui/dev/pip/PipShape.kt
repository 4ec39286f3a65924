/*
 * Picture-in-picture outline shapes, each with a Chinese display label.
 */
package com.lorbezo.ai.ui.dev.pip

enum class PipShape(val displayName: String) {
    RECT("方形"),
    ROUND_RECT("圆角"),
    CIRCLE("圆形")
}
