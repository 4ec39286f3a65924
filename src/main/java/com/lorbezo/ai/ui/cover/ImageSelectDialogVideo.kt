/*
 * Forwards each invocation to the video-selection callback given at construction.
 */
package com.lorbezo.ai.ui.cover

internal class ImageSelectDialogVideo(
    private val onSelectFromVideo: () -> Unit
) : Function0<Unit> {
    override fun invoke() {
        onSelectFromVideo()
    }
}
