/*
 * Adds a file upload to the persistent queue under enqueueMutex, so concurrent calls cannot both
 * create the same task. The task ID is derived from the user, type, business key and file state.
 * An active duplicate only wakes the worker. A cancelled, failed or cancelling duplicate is
 * cleaned up and replaced. New rows point at the file returned by stageUploadFile.
 */
package com.lorbezo.ai.util.upload

import com.lorbezo.ai.util.LogUtil
import kotlinx.coroutines.sync.withLock
import java.io.File
import java.util.UUID

internal suspend fun enqueueUploadTask(
    localPath: String,
    userId: Int,
    type: UploadTaskType,
    businessKey: String,
    objectName: String?,
    logId: Int?,
): String? = UploadTaskManager.enqueueMutex.withLock {
        UploadTaskManager.checkInitialized()
        val source = File(localPath)
        // Missing, non-regular or zero-length files return null and create no task.
        if (!source.exists() || !source.isFile || source.length() <= 0L) {
            LogUtil.w("UploadTaskManager", "忽略不存在或为空的上传文件: $localPath")
            return@withLock null
        }

        // 同一用户、业务与文件状态生成相同的任务 ID，用于去重
        val contentFingerprint = listOf(
            userId,
            type.name,
            businessKey,
            source.canonicalPath,
            source.length(),
            source.lastModified(),
        ).joinToString(":")
        // nameUUIDFromBytes builds a name-based UUID, so identical fingerprints always map to the
        // same ID. Replacing or touching the file changes its length or lastModified and yields a
        // new task.
        val taskId = UUID.nameUUIDFromBytes(contentFingerprint.toByteArray(Charsets.UTF_8)).toString()
        val existing = UploadTaskManager.dao.getById(taskId)
        if (existing != null) {
            // Terminal or half-cancelled rows are replaced only after checkpoint cleanup succeeds.
            // Otherwise null is returned and the old row is kept for a later retry.
            if (existing.status == "CANCELLED" || existing.status == "FAILED" || existing.status == "CANCELLING") {
                if (!UploadTaskManager.abortAndDeleteCheckpoint(existing)) {
                    LogUtil.w("UploadTaskManager", "旧上传任务尚未清理，暂不重新入队: $taskId")
                    return@withLock null
                }
                UploadTaskManager.dao.delete(taskId)
            } else {
                LogUtil.i(
                    "UploadTaskManager",
                    "上传任务已存在，跳过重复创建: ${UploadTaskManager.taskLogInfo(existing)}, status=${existing.status}, progress=${existing.progress}%",
                )
                // trySend does not suspend while the lock is held. If the signal cannot accept the
                // value, the wake-up is dropped instead of blocking the enqueue.
                UploadTaskManager.wakeSignal.trySend(Unit)
                return@withLock taskId
            }
        }

        val now = System.currentTimeMillis()
        val checkpointDir = File(UploadTaskManager.appContext.filesDir, "oss_checkpoints/$taskId").absolutePath
        // Files without an extension default to mp4 for object naming and staging.
        val extension = source.extension.lowercase().ifBlank { "mp4" }
        // A caller-supplied objectName takes precedence. If buildObjectName also returns null, no
        // task is created.
        val finalObjectName = objectName
            ?: UploadTaskManager.buildObjectName(type, userId, logId, taskId, extension)
            ?: return@withLock null
        val stagedFile = UploadTaskManager.stageUploadFile(source, taskId, extension) ?: return@withLock null

        val entity = UploadTaskEntity(
            id = taskId,
            businessKey = businessKey,
            userId = userId,
            logId = logId,
            type = type.name,
            localPath = stagedFile.absolutePath,
            objectName = finalObjectName,
            checkpointDirectory = checkpointDir,
            totalBytes = stagedFile.length(),
            fileSize = stagedFile.length(),
            fileLastModified = stagedFile.lastModified(),
            createdAt = now,
            updatedAt = now,
        )
        val rowId = UploadTaskManager.dao.insert(entity)
        // A rowId of -1 is treated as a failed insert, so the staged file is deleted and null is
        // returned.
        return@withLock if (rowId != -1L) {
            LogUtil.i(
                "UploadTaskManager",
                "上传任务已入队: ${UploadTaskManager.taskLogInfo(entity)}, size=${UploadTaskManager.formatBytes(entity.fileSize)}",
            )
            UploadTaskManager.wakeSignal.trySend(Unit)
            taskId
        } else {
            LogUtil.e("UploadTaskManager", "上传任务入队失败: ${UploadTaskManager.taskLogInfo(entity)}")
            stagedFile.delete()
            null
        }
    }
