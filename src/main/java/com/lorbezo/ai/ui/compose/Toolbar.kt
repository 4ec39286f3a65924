/*
 * Draws a fixed 44dp title bar as one full-width Box. The Box holds a back icon at the start, a
 * single-line title and an optional caller-supplied slot at the end. Each child is placed by its
 * own alignment inside the same Box rather than in a Row, so the children can overlap. The title
 * is centered on the whole bar no matter how wide the side items are.
 */
package com.lorbezo.ai.ui.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorbezo.ai.R
import com.lorbezo.ai.ui.compose.extensions.clickableNoIndication

/**
 * 页面顶部工具栏（自定义标题栏）
 *
 * 功能说明：
 * - 左侧显示返回按钮，支持自定义图标和点击事件
 * - 中间显示页面标题（单行）
 * - 右侧支持扩展自定义内容（如操作按钮、菜单等）
 *
 * @param title 工具栏标题文本（居中显示）
 * @param titleColor 标题文本颜色（默认 #1B243E）
 * @param titleSize 标题文本大小（默认 18sp）
 * @param backIcon 返回按钮图标（默认使用 mipmap 中的图标）
 * @param onBackClick 返回按钮点击事件
 * @param backIconSize 返回按钮图标尺寸（默认 24dp，图标和按钮大小保持一致）
 * @param modifier 外层容器修饰符（如背景色、边框、自定义边距等）
 * @param contentPadding 内容左右内边距（默认 12dp）
 * @param rightContent 右侧扩展内容（Composable 插槽，可为 null，如操作按钮/菜单等）
 */
@Composable
fun Toolbar(
    // 标题文本（可选，默认空）
    title: String = "",
    // 标题文本颜色（可选，默认 #1B243E）
    titleColor: Color = Color(0xFF1B243E),
    // 标题文本大小（可选，默认 18sp）
    titleSize: TextUnit = 18.sp,
    // 返回图标（可选，默认使用 mipmap 中的图标）
    backIcon: Painter = painterResource(id = R.mipmap.icon_back),
    // 返回按钮点击事件（必填）
    onBackClick: () -> Unit,
    // 返回图标/按钮大小（可选，默认 24dp）
    backIconSize: Dp = 24.dp,
    // 外层容器修饰符（可选，用于设置背景、边框等）
    modifier: Modifier = Modifier,
    // 内容 padding（可选，默认水平 padding 12dp）
    contentPadding: PaddingValues = PaddingValues(horizontal = 12.dp),
    // 右侧扩展内容（可选）
    rightContent: (@Composable () -> Unit)? = null,
) {
    // The caller's modifier comes first, so its background or border covers the full bar.
    // contentPadding then insets all children: with the default 12dp, the icon starts 12dp from
    // the left edge. Any vertical padding passed in is taken out of the fixed 44dp height.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(44.dp)
            .padding(contentPadding),

        ) {
        // 左边：返回按钮（无点击效果）
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .size(backIconSize), // 与图标大小保持一致
            contentAlignment = Alignment.Center
        ) {
            // The click handler sits on the Image itself, so the tappable area equals backIconSize
            // (24dp by default). The same-size wrapper Box only positions it.
            Image(
                painter = backIcon,
                contentDescription = "返回",
                modifier = Modifier
                    .size(backIconSize)
                    .clickableNoIndication(onClick = { onBackClick() })
            )
        }

        // 中间：标题
        Box(
            modifier = Modifier
                .align(Alignment.Center), // 纯粹居中
            contentAlignment = Alignment.Center
        ) {
            // maxLines = 1 with no overflow argument means a long title is clipped. It is not
            // shortened to leave room for the side items.
            Text(
                text = title,
                color = titleColor,
                fontSize = titleSize,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
        }

        // 右边：扩展内容
        if (rightContent != null) {
            // When rightContent is null, no end Box is composed at all. wrapContentSize lets the
            // slot keep its own measured size against the padded end edge.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .wrapContentSize(),
                contentAlignment = Alignment.Center
            ) {
                rightContent()
            }
        }

    }
}
