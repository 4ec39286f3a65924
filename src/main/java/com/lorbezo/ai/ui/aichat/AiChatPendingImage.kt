package com.lorbezo.ai.ui.aichat

import java.util.UUID

/** 用户已选但尚未随消息发送的图片 */
data class AiChatPendingImage(
    val id: String = UUID.randomUUID().toString(),
    val uriString: String,
    val remoteUrl: String? = null,
    val uploadStatus: AttachmentUploadStatus = AttachmentUploadStatus.IDLE
)
