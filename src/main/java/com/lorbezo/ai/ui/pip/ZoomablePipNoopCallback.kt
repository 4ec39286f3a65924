/*
 * Shared stateless default for float callbacks; every call is ignored.
 */
package com.lorbezo.ai.ui.pip

/**
 * ZoomablePipVideo 的默认无操作回调。
 */
internal object ZoomablePipNoopCallback : (Float) -> Unit {
    override fun invoke(value: Float) {
        // no-op
    }
}
