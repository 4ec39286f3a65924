package com.lorbezo.ai.ui.record.component

/** PipManagerComponent 中返回 0L 的 lambda `{ 0L }` → ZeroLongProvider */
internal object ZeroLongProvider : () -> Long {
    /**
     * Stateless, so one shared instance replaces a fresh lambda each time.
     */
    override fun invoke(): Long = 0L
}
