/*
 * Maps a script to its integer id, for use as an item key.
 */
package com.lorbezo.ai.ui.customscript

import com.lorbezo.ai.bean.ScriptBean

internal object ScriptIdKey : (ScriptBean) -> Int {
    override fun invoke(script: ScriptBean): Int = script.id
}
