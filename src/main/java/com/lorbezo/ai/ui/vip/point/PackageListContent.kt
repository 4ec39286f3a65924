/*
 * Builds the lazy package list body. It registers one item per package, with no explicit keys and
 * the shared null content type. Each item is rendered through PackageItemContent with the common
 * selection state.
 */
package com.lorbezo.ai.ui.vip.point

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.lorbezo.ai.ui.vip.point.VipPointActivity.PointPackage

internal class PackageListContent(
    private val pointPackages: List<PointPackage>,
    private val activity: VipPointActivity,
    private val selectedPackageIndex: MutableState<Int>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // The count equals the list size, so every index passed to the row content is valid for
        // pointPackages. Because the key is null, rows are identified by position, not by package.
        lazyColumn.items(
            count = pointPackages.size,
            key = null,
            contentType = PackageItemType(pointPackages),
        ) { index ->
            PackageItemContent(
                pointPackages = pointPackages,
                index = index,
                activity = activity,
                selectedPackageIndex = selectedPackageIndex,
            )
        }
    }
}
