/*
 * Clears every stored chat message and session away from the caller's thread, using one shared
 * single-thread executor so clear requests run one at a time, in order.
 */
package com.lorbezo.ai.ui.aichat.storage

import android.content.Context
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object AiChatStorage {

    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    fun clearAll(context: Context) {
        // Only the application context is captured by the queued task.
        val appContext = context.applicationContext
        executor.execute {
            // Failures while clearing are ignored
            runCatching {
                val dao = AiChatDatabase.getDatabase(appContext).aiChatDao()
                dao.clearAllMessages()
                dao.clearAllSessions()
            }
        }
    }
}
