/*
 * Forwards each invocation to the dismiss-request callback given at construction.
 */
package com.lorbezo.ai.ui.cover

internal class ImageSelectDialogDismiss(
    private val onDismissRequest: () -> Unit
) : Function0<Unit> {
    override fun invoke() {
        onDismissRequest()
    }
}
