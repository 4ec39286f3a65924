/*
 * Resets interrupted tasks using the current time, removes files for finished and orphaned tasks,
 * logs completion and then sends a wake signal.
 */
package com.lorbezo.ai.util.upload

import com.lorbezo.ai.util.LogUtil

class UploadTaskManagerRecoverInterrupted {
    suspend operator fun invoke() {
        UploadTaskManager.dao.resetInterruptedTasks(System.currentTimeMillis())
        UploadTaskManager.cleanupTerminalTaskFiles()
        UploadTaskManager.cleanupOrphanedStagedFiles()
        LogUtil.i("UploadTaskManager", "上传任务恢复检查完成")
        UploadTaskManager.wakeSignal.trySend(Unit)
    }
}
