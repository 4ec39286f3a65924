/*
 * Copies a pending file, resetting its upload status to UPLOADING when preUpload is true,
 * otherwise IDLE.
 */
package com.lorbezo.ai.ui.aichat

private class AddPendingFilesMapper(
    private val preUpload: Boolean
) : (AiChatPendingFile) -> AiChatPendingFile {
    override fun invoke(file: AiChatPendingFile): AiChatPendingFile = file.copy(
        uploadStatus = if (preUpload) AttachmentUploadStatus.UPLOADING else AttachmentUploadStatus.IDLE
    )
}
