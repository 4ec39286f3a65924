/*
 * Turns a per-item key function into a lookup by index over the given list.
 */
package com.lorbezo.ai.ui.vip.mypoints

private class ItemKeyLookup(
    private val key: (PointRecordItem) -> Any,
    private val items: List<PointRecordItem>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
