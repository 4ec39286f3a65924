/*
 * Counts the high-priority network operations in flight and publishes whether any are active as a
 * StateFlow, so lower-priority work can suspend in awaitIdle until the count reaches zero. Callers
 * either pair onHighPriorityStarted with onHighPriorityFinished themselves or wrap a block in
 * runAsHighPriority, which does both. The counter and the flow are changed together under one
 * lock, so the flag always matches the count.
 */
package com.lorbezo.ai.util.upload

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first

object NetworkPriorityCoordinator {
    const val LOW_PRIORITY_HEADER = "X-Transfer-Priority"
    const val LOW_PRIORITY_VALUE = "low"

    private val stateLock = Any()
    private var activeHighPriorityCount = 0

    private val _isHighPriorityActive = MutableStateFlow(false)
    val isHighPriorityActive: StateFlow<Boolean> = _isHighPriorityActive.asStateFlow()

    fun onHighPriorityStarted() {
        synchronized(stateLock) {
            activeHighPriorityCount += 1
            _isHighPriorityActive.value = true
        }
    }

    fun onHighPriorityFinished() {
        synchronized(stateLock) {
            // Clamped at zero so an extra finish cannot drive the count negative; two starts
            // followed by three finishes leave 0 and false.
            activeHighPriorityCount = (activeHighPriorityCount - 1).coerceAtLeast(0)
            _isHighPriorityActive.value = activeHighPriorityCount > 0
        }
    }

    suspend fun awaitIdle() {
        // Fast path that returns without collecting when nothing high-priority is running.
        if (!_isHighPriorityActive.value) return
        // StateFlow replays its current value, so this resumes on the first false seen, including
        // one set before collection began.
        _isHighPriorityActive.filter { active -> !active }.first()
    }

    suspend fun <T> runAsHighPriority(block: suspend () -> T): T {
        onHighPriorityStarted()
        return try {
            block()
        } finally {
            onHighPriorityFinished()
        }
    }
}
