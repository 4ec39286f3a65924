/*
 * Supplies a lazy-list content type that is null for every row.
 */
package com.lorbezo.ai.ui.record.component

/** `contentType = { null }` → class */
internal class PipSubtitleContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? {
        items[idx]
        return null
    }
}
