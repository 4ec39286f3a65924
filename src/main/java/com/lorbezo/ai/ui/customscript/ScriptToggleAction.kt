/*
 * No-argument handler that sends its bound script's id to the toggle callback.
 */
package com.lorbezo.ai.ui.customscript

import com.lorbezo.ai.bean.ScriptBean

internal class ScriptToggleAction(
    private val onToggleItem: (Int) -> Unit,
    private val item: ScriptBean
) : () -> Unit {
    override fun invoke() {
        onToggleItem(item.id)
    }
}
