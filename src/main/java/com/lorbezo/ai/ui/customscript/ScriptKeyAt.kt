/*
 * Turns a per-script key function into a key lookup by list index.
 */
package com.lorbezo.ai.ui.customscript

import com.lorbezo.ai.bean.ScriptBean

class ScriptKeyAt(
    private val key: (ScriptBean) -> Any?,
    private val items: List<ScriptBean>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
