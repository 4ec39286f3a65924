/*
 * Waits for the given delay, then sends one wake signal.
 */
package com.lorbezo.ai.util.upload

import kotlinx.coroutines.delay

class UploadTaskManagerScheduleWake(
    private val delayMillis: Long,
) {
    suspend operator fun invoke() {
        // The wait is at least one second, so 200 becomes 1000.
        delay(delayMillis.coerceAtLeast(1_000L))
        UploadTaskManager.wakeSignal.trySend(Unit)
    }
}
