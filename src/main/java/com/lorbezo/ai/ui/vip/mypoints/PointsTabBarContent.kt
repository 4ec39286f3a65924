/*
 * Draws a segmented tab bar tied to a pager: a purple rounded indicator one tab wide slides behind
 * a row of equal-width text labels. The indicator position is recomputed from the pager's page and
 * offset fraction on every recomposition, so it follows a drag continuously, while each label
 * animates its color between selected and unselected over 220 ms. Tapping a label only reports its
 * index through onTabClick; scrolling the pager is left to the caller.
 */
package com.lorbezo.ai.ui.vip.mypoints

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
internal fun BoxWithConstraintsScope.PointsTabBarContent(
    tabs: List<String>,
    pagerState: PagerState,
    onTabClick: (Int) -> Unit,
) {
    val density = LocalDensity.current
    
    // 计算每个tab的宽度
    val tabWidth = maxWidth / tabs.size
    // The pixel width is needed because the offset modifier takes an IntOffset in pixels.
    val tabWidthPx = with(density) { tabWidth.toPx() }
    
    // 根据pagerState计算实际位置（支持实时滑动）
    val currentPage = pagerState.currentPage
    val currentPageOffset = pagerState.currentPageOffsetFraction
    // Worked example: a 300 px tab at page 1 with an offset fraction of 0.25 gives 300 × 1.25 =
    // 375 px, a quarter of the way towards tab 2.
    val indicatorOffset = tabWidthPx * (currentPage + currentPageOffset)
    
    // 背景指示器
    Box(
        modifier = Modifier
            .offset { IntOffset(indicatorOffset.roundToInt(), 0) }
            .width(tabWidth)
            .fillMaxHeight()
            .background(themePurple, rounded22dp)
    )
    
    // 文字层 - 直接显示文字，通过颜色动画实现平滑切换
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        tabs.forEachIndexed { index, tab ->
            val isSelected = pagerState.currentPage == index
            
            // 使用颜色动画实现平滑过渡
            val textColor by androidx.compose.animation.animateColorAsState(
                targetValue = if (isSelected) white else Color(0x73111B43),
                animationSpec = tween(durationMillis = 220),
                label = "pointsTabTextColor"
            )
            
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clickableNoIndication { 
                        onTabClick(index) 
                    },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = tab,
                    style = TextStyle(
                        color = textColor,
                        fontSize = 14.sp,
                        fontWeight = if (isSelected) FontWeight.Medium else FontWeight.Normal
                    )
                )
            }
        }
    }
}
