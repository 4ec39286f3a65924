/*
 * Renders one pager page as the product's cover image at full width, with a rounded coloured
 * border on the selected page only. The activity supplies both the cover drawable and the border
 * colour, chosen by the product's type.
 */
package com.lorbezo.ai.ui.vip.member

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.lorbezo.ai.ui.compose.rounded10dp

@Composable
private fun VipCoverItem(
    i: Int,
    pagerState: PagerState,
    activity: VipMemberActivity,
    vipProducts: List<VipProductResponse>
) {
    // Only the currently selected page gets a border
    val modifier = if (i == pagerState.currentPage) {
        // vipProducts[i] throws if i lies outside the list, so i must be a valid index into this
        // list.
        Modifier.border(2.dp, activity.getMemberBorderColor(vipProducts[i].productType), rounded10dp)
    } else {
        Modifier
    }
    Image(
        painter = painterResource(activity.getCoverRes(vipProducts[i].productType)),
        contentDescription = null,
        modifier = Modifier
            .then(modifier)
            .fillMaxWidth()
            .wrapContentHeight(),
        contentScale = ContentScale.FillWidth
    )
}
