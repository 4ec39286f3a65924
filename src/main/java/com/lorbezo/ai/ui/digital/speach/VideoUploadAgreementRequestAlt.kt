/*
 * For a path, passes the agreement callback a deferred upload lambda; viewModel.uploadVideo runs
 * only if that callback calls it.
 */
package com.lorbezo.ai.ui.digital.speach

private class VideoUploadAgreementRequestAlt(
    private val onRequestVideoUploadAgreement: (() -> Unit) -> Unit,
    private val viewModel: DigitalHumanViewModel,
) : (String) -> Unit {
    override fun invoke(path: String) {
        onRequestVideoUploadAgreement { viewModel.uploadVideo(path) }
    }
}
