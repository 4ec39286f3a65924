/*
 * Request body for the watermark preference POST, carrying the watermark and album auto-save
 * flags.
 */
package com.lorbezo.ai.ui.watermark

data class WatermarkSaveRequest(
    val hasWatermark: Boolean,
    val autoSaveShotVideoToAlbum: Boolean,
    val autoSaveComposedVideoToAlbum: Boolean
)
