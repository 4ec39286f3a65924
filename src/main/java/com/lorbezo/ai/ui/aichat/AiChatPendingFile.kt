/*
 * Holds an attached file's local URI, display name, optional MIME type and remote URL, plus upload
 * status; ids default to random UUIDs.
 */
package com.lorbezo.ai.ui.aichat

import java.util.UUID

data class AiChatPendingFile(
    val id: String = UUID.randomUUID().toString(),
    val uriString: String,
    val displayName: String,
    val mimeType: String? = null,
    val remoteUrl: String? = null,
    val uploadStatus: AttachmentUploadStatus = AttachmentUploadStatus.IDLE
)
