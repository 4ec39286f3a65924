/*
 * Lists the upload states a pending attachment can hold: idle, uploading, succeeded or failed.
 */
package com.lorbezo.ai.ui.aichat

enum class AttachmentUploadStatus {
    IDLE,
    UPLOADING,
    SUCCESS,
    FAILED
}
