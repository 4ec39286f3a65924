/*
 * Draws the list footer through the activity. The loading-more and has-more flags are plain values
 * fixed when the object is built.
 */
package com.lorbezo.ai.ui.vip.mypoints

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class PointsDetailFooter(
    private val activity: MyPointsActivity,
    private val isLoadingMore: Boolean,
    private val hasMore: Boolean,
) {

    @Composable
    operator fun LazyItemScope.invoke() {
        activity.ListFooter(isLoadingMore, hasMore)
    }
}
