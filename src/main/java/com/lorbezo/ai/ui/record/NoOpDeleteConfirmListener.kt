/*
 * Supplies a CommonDialog delete-confirmation callback that ignores both the dialog and the
 * choice.
 */
package com.lorbezo.ai.ui.record

private object NoOpDeleteConfirmListener : (com.lorbezo.ai.ui.dialog.CommonDialog, Boolean) -> Unit {

    override fun invoke(dialog: com.lorbezo.ai.ui.dialog.CommonDialog, confirmed: Boolean) {
        // No-op
    }
}
