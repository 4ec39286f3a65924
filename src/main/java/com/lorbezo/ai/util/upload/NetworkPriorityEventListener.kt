/*
 * OkHttp event listener that reports every call without the low-priority header to the coordinator
 * as high-priority, from callStart until callEnd or callFailed.
 */
package com.lorbezo.ai.util.upload

import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Call
import okhttp3.EventListener

class NetworkPriorityEventListener : EventListener() {
    /**
     * Set only when this instance reported a start, so the coordinator is decremented at most once
     * for it.
     */
    private val registered = AtomicBoolean(false)

    override fun callStart(call: Call) {
        // Only an exact "low" value marks a call as low-priority; a missing header or any other
        // value counts as high-priority.
        val isLowPriority = call.request().header(NetworkPriorityCoordinator.LOW_PRIORITY_HEADER) ==
            NetworkPriorityCoordinator.LOW_PRIORITY_VALUE
        if (!isLowPriority) {
            registered.set(true)
            NetworkPriorityCoordinator.onHighPriorityStarted()
        }
    }

    override fun callEnd(call: Call) {
        finishOnce()
    }

    override fun callFailed(call: Call, ioe: IOException) {
        finishOnce()
    }

    private fun finishOnce() {
        // The compare-and-set clears the flag atomically, so if both end callbacks fire, only the
        // first one decrements.
        if (registered.compareAndSet(true, false)) {
            NetworkPriorityCoordinator.onHighPriorityFinished()
        }
    }
}
