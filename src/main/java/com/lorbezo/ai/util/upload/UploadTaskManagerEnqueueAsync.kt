/*
 * Calls UploadTaskManager.enqueue when invoked, passing on the stored arguments unchanged.
 */
package com.lorbezo.ai.util.upload

class UploadTaskManagerEnqueueAsync(
    private val type: UploadTaskType,
    private val localPath: String,
    private val businessKey: String,
    private val userId: Int,
    private val logId: Int?,
    private val objectName: String,
) {
    /**
     * A null logId is passed through as it is.
     */
    suspend operator fun invoke() {
        UploadTaskManager.enqueue(type, localPath, businessKey, userId, logId, objectName)
    }
}
