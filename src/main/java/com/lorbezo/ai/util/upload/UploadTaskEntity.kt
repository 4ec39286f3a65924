package com.lorbezo.ai.util.upload

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 上传任务记录。
 */
@Entity(tableName = "upload_task")
data class UploadTaskEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "business_key") val businessKey: String,
    @ColumnInfo(name = "user_id") val userId: Int,
    val type: String,
    @ColumnInfo(name = "local_path") val localPath: String,
    @ColumnInfo(name = "log_id") val logId: Int? = null,
    @ColumnInfo(name = "object_name") val objectName: String,
    @ColumnInfo(name = "checkpoint_directory") val checkpointDirectory: String,
    val status: String = "PENDING",
    val progress: Int = 0,
    @ColumnInfo(name = "uploaded_bytes") val uploadedBytes: Long = 0L,
    @ColumnInfo(name = "total_bytes") val totalBytes: Long = 0L,
    @ColumnInfo(name = "file_size") val fileSize: Long,
    @ColumnInfo(name = "file_last_modified") val fileLastModified: Long,
    @ColumnInfo(name = "retry_count") val retryCount: Int = 0,
    val priority: Int = 0,
    @ColumnInfo(name = "next_attempt_at") val nextAttemptAt: Long = 0L,
    @ColumnInfo(name = "remote_url") val remoteUrl: String? = null,
    @ColumnInfo(name = "error_message") val errorMessage: String? = null,
    @ColumnInfo(name = "created_at") val createdAt: Long,
    @ColumnInfo(name = "updated_at") val updatedAt: Long
)
