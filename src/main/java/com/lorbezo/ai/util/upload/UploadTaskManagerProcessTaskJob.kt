/*
 * Runs UploadTaskManager.uploadTask for the one task given at construction.
 */
package com.lorbezo.ai.util.upload

class UploadTaskManagerProcessTaskJob(
    private val task: UploadTaskEntity,
) {
    suspend operator fun invoke() {
        UploadTaskManager.uploadTask(task)
    }
}
