/*
 * Given a video path, hands the agreement callback a lambda that uploads that path, so the upload
 * runs only when the callback invokes it.
 */
package com.lorbezo.ai.ui.digital.speach

private class VideoUploadAgreementRequest(
    private val onRequestVideoUploadAgreement: (() -> Unit) -> Unit,
    private val viewModel: DigitalHumanViewModel,
) : (String) -> Unit {
    override fun invoke(path: String) {
        onRequestVideoUploadAgreement { viewModel.uploadVideo(path) }
    }
}
