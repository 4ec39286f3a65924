/*
 * Draws the row at an index by passing that list record to the activity's point detail item
 * composable.
 */
package com.lorbezo.ai.ui.vip.mypoints

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class PointDetailItemContent(
    private val items: List<PointRecordItem>,
    private val activity: MyPointsActivity,
) {

    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        activity.PointDetailItem(items[index])
    }
}
