/*
 * Adapts a key function of index and package into an index-only lambda by looking up the item at
 * that position.
 */
package com.lorbezo.ai.ui.vip.point

import com.lorbezo.ai.ui.vip.point.VipPointActivity.PointPackage

internal class PackageItemKey(
    private val key: (Int, PointPackage) -> Any,
    private val items: List<PointPackage>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
