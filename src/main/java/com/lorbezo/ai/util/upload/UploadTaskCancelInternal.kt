/*
 * Cancels an upload task and returns whether its checkpoint cleanup succeeded. Any running upload
 * job is cancelled with TaskDeletedException and awaited first. The task is then marked CANCELLED
 * if cleanup worked, or CANCELLING with a retry message if it did not.
 */
package com.lorbezo.ai.util.upload

import com.lorbezo.ai.util.LogUtil
import kotlinx.coroutines.Job

internal suspend fun cancelInternalCoroutine(jobToCancel: Job?, task: UploadTaskEntity, taskId: String): Boolean {
    return try {
        // 先取消并等待运行中的上传协程结束，再清理分片
        jobToCancel?.cancel(UploadTaskManager.TaskDeletedException())
        jobToCancel?.join()

        val cleaned = UploadTaskManager.abortAndDeleteCheckpoint(task)
        val finalStatus = if (cleaned) "CANCELLED" else "CANCELLING"
        UploadTaskManager.dao.updateStatus(
            taskId,
            finalStatus,
            if (cleaned) null else "OSS 分片清理失败，请联网后重试删除",
            System.currentTimeMillis(),
        )
        if (cleaned) {
            LogUtil.i("UploadTaskManager", "上传任务取消完成: ${UploadTaskManager.taskLogInfo(task)}")
        } else {
            LogUtil.w("UploadTaskManager", "上传任务取消未完成，等待重试清理: ${UploadTaskManager.taskLogInfo(task)}")
        }
        cleaned
    } finally {
        // This runs even if cancelling, cleanup or the status update throws, so the taskId always
        // leaves deletionRequests.
        UploadTaskManager.deletionRequests.remove(taskId)
    }
}
