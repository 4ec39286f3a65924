package com.lorbezo.ai.ui.vip.member

import androidx.compose.foundation.pager.PagerState

// Scrolls the pager to the product matching the initial member type, or to the first page if none matches.
private suspend fun VipMemberActivity.scrollToInitialPage(vipProducts: List<VipProductResponse>, pagerState: PagerState, activity: VipMemberActivity) {
    // An empty product list leaves the pager where it is.
    if (vipProducts.isNotEmpty()) {
        // indexOfFirst gives -1 when nothing matches, which falls back to page 0.
        val initialIndex = vipProducts.indexOfFirst {
            VipMemberType.fromProductType(it.productType) == activity.initialVipMemberType
        }.takeIf { it >= 0 } ?: 0
        // Skips the scroll when the pager already shows the target page.
        if (pagerState.currentPage != initialIndex) {
            pagerState.scrollToPage(initialIndex)
        }
    }
}
