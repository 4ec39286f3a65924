/*
 * Wraps a URI string in a new pending image whose upload status starts as UPLOADING when preUpload
 * is true, otherwise IDLE.
 */
package com.lorbezo.ai.ui.aichat

private class AddPendingImagesMapper(
    private val preUpload: Boolean
) : (String) -> AiChatPendingImage {
    override fun invoke(uriString: String): AiChatPendingImage = AiChatPendingImage(
        uriString = uriString,
        uploadStatus = if (preUpload) AttachmentUploadStatus.UPLOADING else AttachmentUploadStatus.IDLE
    )
}
