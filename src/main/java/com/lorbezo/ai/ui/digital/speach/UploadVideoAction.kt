/*
 * A zero-argument callback that asks the view model to upload the video at the captured path.
 */
package com.lorbezo.ai.ui.digital.speach

internal class UploadVideoAction(
    private val viewModel: DigitalHumanViewModel,
    private val path: String,
) : () -> Unit {
    override fun invoke() {
        viewModel.uploadVideo(path)
    }
}
