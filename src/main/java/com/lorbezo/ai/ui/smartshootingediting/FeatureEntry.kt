package com.lorbezo.ai.ui.smartshootingediting

import androidx.compose.ui.graphics.Color

/**
 * One feature entry of the home screen: icon, label and background colour.
 */
internal data class FeatureEntry(val icon: Int, val label: String, val bg: Color)
