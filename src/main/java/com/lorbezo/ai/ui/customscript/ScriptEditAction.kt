/*
 * No-argument click handler that passes its bound script to the edit callback.
 */
package com.lorbezo.ai.ui.customscript

import com.lorbezo.ai.bean.ScriptBean

internal class ScriptEditAction(
    private val onEditScriptClick: (ScriptBean) -> Unit,
    private val item: ScriptBean
) : () -> Unit {
    override fun invoke() {
        onEditScriptClick(item)
    }
}
