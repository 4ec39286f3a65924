package com.lorbezo.ai.ui.cover

/**
 * Does nothing when called; it fills a required text-editor callback slot.
 */
object PagTextEditorNoOp : () -> Unit {
    override fun invoke() { /* no-op */ }
}
