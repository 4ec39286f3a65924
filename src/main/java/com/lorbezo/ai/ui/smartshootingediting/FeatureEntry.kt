package com.lorbezo.ai.ui.smartshootingediting

import androidx.compose.ui.graphics.Color

/**
 * File-private: usable only by code within this file.
 */
private data class FeatureEntry(val icon: Int, val label: String, val bg: Color)
