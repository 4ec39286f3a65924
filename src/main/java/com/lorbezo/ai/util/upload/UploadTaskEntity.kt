package com.lorbezo.ai.util.upload

/**
 * 上传任务记录。
 */
data class UploadTaskEntity(
    val id: String,
    val businessKey: String,
    val userId: Int,
    val type: String,
    val localPath: String,
    val objectName: String,
    val checkpointDirectory: String,
    val status: String = "PENDING",
    val progress: Int = 0,
    val uploadedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val fileSize: Long,
    val fileLastModified: Long,
    val retryCount: Int = 0,
    val nextAttemptAt: Long = 0L,
    val remoteUrl: String? = null,
    val errorMessage: String? = null,
    val createdAt: Long,
    val updatedAt: Long
)
