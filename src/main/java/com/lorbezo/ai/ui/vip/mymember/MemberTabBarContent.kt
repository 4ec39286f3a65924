/*
 * Draws a tab bar inside a BoxWithConstraints: a purple pill sits behind equal-width labels and
 * follows the pager's position. Tapping a label only reports its index through onTabClick. Both
 * the pill and the label styling read pagerState, so the bar follows swipes and programmatic
 * scrolls alike.
 */
package com.lorbezo.ai.ui.vip.mymember

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.sp
import com.lorbezo.ai.ui.compose.extensions.clickableNoIndication
import com.lorbezo.ai.ui.compose.rounded22dp
import com.lorbezo.ai.ui.compose.themePurple
import com.lorbezo.ai.ui.compose.white
import kotlin.math.roundToInt

@Composable
internal fun BoxWithConstraintsScope.memberTabBarContent(
    tabs: List<String>,
    pagerState: PagerState,
    onTabClick: (Int) -> Unit,
) {
    val density = LocalDensity.current
    // Each tab gets maxWidth divided by the tab count, which matches the equal-weight label boxes
    // below.
    val tabWidth = maxWidth / tabs.size
    val offsetPx = with(density) {
        // Adding the offset fraction lets the pill move smoothly during a scroll. For example,
        // with 360dp and 3 tabs, page 1 at fraction 0.5 puts it 180dp from the left, halfway
        // between tabs 1 and 2.
        tabWidth.toPx() * (pagerState.currentPage + pagerState.currentPageOffsetFraction)
    }
    // Indicator that slides under the current tab while the pager scrolls
    Box(
        modifier = Modifier
            .offset { IntOffset(offsetPx.roundToInt(), 0) }
            .width(tabWidth)
            .fillMaxHeight()
            .background(themePurple, rounded22dp),
    )
    // The Row comes after the indicator, so the labels are drawn on top of it.
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A label's selected state follows currentPage, not the fraction, so its color and weight
        // change only when currentPage changes.
        tabs.forEachIndexed { index, label ->
            val selected = pagerState.currentPage == index
            // The color fades over 220 ms between white and a translucent dark shade instead of
            // switching at once.
            val textColor by animateColorAsState(
                targetValue = if (selected) white else Color(0x73111B43),
                animationSpec = tween(durationMillis = 220),
                label = "memberTabTextColor",
            )
            // Weight 1f keeps each cell's bounds aligned with tabWidth. The click shows no ripple
            // and leaves the scrolling to the caller.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clickableNoIndication { onTabClick(index) },
                contentAlignment = Alignment.Center,
            ) {
                // The selected label is white on the pill and medium weight, and the other labels
                // use normal weight.
                Text(
                    text = label,
                    style = TextStyle(
                        color = textColor,
                        fontSize = 14.sp,
                        fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                    ),
                )
            }
        }
    }
}
