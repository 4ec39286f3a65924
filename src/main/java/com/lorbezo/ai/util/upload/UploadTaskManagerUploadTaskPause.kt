/*
 * Marks the task PAUSED with the current time, unless it is being deleted.
 */
package com.lorbezo.ai.util.upload

class UploadTaskManagerUploadTaskPause(
    private val isDeleting: Boolean,
    private val task: UploadTaskEntity,
) {
    suspend operator fun invoke() {
        if (!isDeleting) {
            UploadTaskManager.dao.updateStatus(task.id, "PAUSED", null, System.currentTimeMillis())
        }
    }
}
