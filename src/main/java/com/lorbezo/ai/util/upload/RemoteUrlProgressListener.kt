/*
 * Builds the byte-progress callback for one upload task. Each call first checks that the task is
 * still active for the same logged-in user; if not, it cancels the active job. Otherwise it stores
 * the counts in the caller's shared atomics and logs them, then writes progress to the database on
 * UploadTaskManager's scope, at most about every 500 ms or once the upload completes.
 */
package com.lorbezo.ai.util.upload

import com.lorbezo.ai.util.MMKVUtils
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.launch

internal fun remoteUrlProgressListener(
    task: UploadTaskEntity,
    uploadedBytes: AtomicLong,
    totalBytes: AtomicLong,
    lastLoggedProgressBucket: AtomicLong,
    lastProgressUpdate: AtomicLong,
): (Long, Long) -> Unit {
    return listener@{ current, reportedTotal ->
        if (UploadTaskManager.activeTaskId == task.id &&
            MMKVUtils.getInt("user_id") != task.userId
        ) {
            UploadTaskManager.activeUploadJob?.cancel(UploadTaskManager.AccountChangedException())
            return@listener
        }

        // A non-positive reported total, such as 0 or -1 when the size is unknown, falls back to
        // the task's stored file size.
        val total = if (reportedTotal > 0L) reportedTotal else task.fileSize
        uploadedBytes.set(current)
        totalBytes.set(total)
        UploadTaskManager.logUploadProgress(task, current, total, lastLoggedProgressBucket)

        val now = System.currentTimeMillis()
        val shouldPersist =
            current >= total || now - lastProgressUpdate.get() >= 500L
        // getAndSet lets only one caller per timestamp persist; the 99 cap means this path never
        // records 100%.
        if (shouldPersist && lastProgressUpdate.getAndSet(now) != now) {
            val progress = UploadTaskManager.calculateProgress(current, total)
                .coerceAtMost(99)
            UploadTaskManager.scope.launch {
                UploadTaskManager.dao.updateProgress(
                    task.id,
                    progress,
                    current,
                    total,
                    now,
                )
            }
        }
    }
}
