/*
 * Shared ARGB colour constants; themePurple is the loading dialog's default spinner colour.
 */
package com.lorbezo.ai.ui.compose

import androidx.compose.ui.graphics.Color

val white = Color(0xFFFFFFFF)
val themePurple = Color(0xFF7514FF)
val bgColor = Color(0xFFF5F6F9)
