/*
 * Turns a per-item content-type function into a lookup by index over the given list.
 */
package com.lorbezo.ai.ui.vip.mypoints

private class ItemContentTypeLookup(
    private val contentType: (PointRecordItem) -> Any?,
    private val items: List<PointRecordItem>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
