package com.lorbezo.ai.ui.record.component

/** PipManagerComponent 中的无操作回调 `{}` → singleton */
internal object NoOpAction : () -> Unit {
    /**
     * Shared stateless instance for slots that need a callback but ignore it.
     */
    override fun invoke() { /* no-op */ }
}
