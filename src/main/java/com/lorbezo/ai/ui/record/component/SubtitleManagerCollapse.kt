/*
 * Forwards collapse clicks to the callback; a null callback makes it a no-op.
 */
package com.lorbezo.ai.ui.record.component

internal class SubtitleManagerCollapse(
    private val callback: SubtitleManagerCallback?
) : () -> Unit {
    override fun invoke() {
        callback?.onCollapseClicked()
    }
}
