/*
 * Turns a per-script content-type function into a lookup by index over a fixed list of scripts.
 */
package com.lorbezo.ai.ui.customscript

import com.lorbezo.ai.bean.ScriptBean

class ScriptContentTypeAt(
    private val contentType: (ScriptBean) -> Any?,
    private val items: List<ScriptBean>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
