/*
 * Parses the video preview of the stored URL on each load call, and the result may be null.
 */
package com.lorbezo.ai.ui.digital.speach

internal class VideoPreviewLoader(
    private val url: String,
) {
    suspend fun load(): VideoPreviewData? = parseVideoPreview(url)
}
