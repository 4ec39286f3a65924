package com.lorbezo.ai.util.upload

class UploadTaskManagerWakeLoop {
    suspend operator fun invoke() {
        // Each wake signal triggers one pass over the pending tasks
        for (unit in UploadTaskManager.wakeSignal) {
            // Passes never overlap here; the loop ends when the channel closes.
            UploadTaskManager.processAvailableTasks()
        }
    }
}
