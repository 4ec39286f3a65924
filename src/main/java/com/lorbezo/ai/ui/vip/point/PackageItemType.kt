/*
 * Content-type lambda that returns null for every index, so all package rows share one content
 * type.
 */
package com.lorbezo.ai.ui.vip.point

import com.lorbezo.ai.ui.vip.point.VipPointActivity.PointPackage

internal class PackageItemType(private val items: List<PointPackage>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
