/*
 * Module-internal pairing of an optional cover bitmap with a duration in milliseconds.
 */
package com.lorbezo.ai.ui.digital.speach

import android.graphics.Bitmap

internal data class VideoPreviewData(
    val coverBitmap: Bitmap?,
    val durationMs: Long
)
