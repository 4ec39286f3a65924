package com.lorbezo.ai.ui.record.component

/** PipManagerComponent 中 itemsIndexed 的 `key = { idx -> ... }` → class */
internal class PipSubtitleItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * Passes the item at idx; an idx outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(idx: Int): Any = key(idx, items[idx])
}
