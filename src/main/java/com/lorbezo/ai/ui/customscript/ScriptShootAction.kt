/*
 * No-argument click handler that passes its bound script to the shoot callback.
 */
package com.lorbezo.ai.ui.customscript

import com.lorbezo.ai.bean.ScriptBean

internal class ScriptShootAction(
    private val onShootClick: (ScriptBean) -> Unit,
    private val item: ScriptBean
) : () -> Unit {
    override fun invoke() {
        onShootClick(item)
    }
}
