/*
 * Composes one row of the package list. It looks up the package at index, marks it selected when
 * the shared index equals this row's index, and passes a remembered select handler to the
 * activity's card renderer.
 */
package com.lorbezo.ai.ui.vip.point

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lorbezo.ai.ui.vip.point.VipPointActivity.PointPackage

@Composable
internal fun LazyItemScope.PackageItemContent(
    pointPackages: List<PointPackage>,
    index: Int,
    activity: VipPointActivity,
    selectedPackageIndex: MutableState<Int>,
) {
    val pp = pointPackages[index]
    val selected = selectedPackageIndex.value == index
    // Keyed on the state and index, the handler is reused across recompositions and rebuilt only
    // when either one changes.
    val onClick = remember(selectedPackageIndex, index) { SelectPackageClick(index, selectedPackageIndex) }
    activity.PointPackageCard(pp, selected, onClick)
}
