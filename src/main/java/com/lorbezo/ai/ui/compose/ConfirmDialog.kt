/*
 * Shows a modal confirmation dialog in Compose. When visible, it sizes a rounded card to a
 * fraction of the current screen width. The card stacks an optional bold title, an optional
 * subtitle and a row of two equal-width tappable texts split by a thin divider. Taps only call the
 * caller's callbacks, and the dialog never hides itself, so the caller must recompose with visible
 * set to false from onLeftClick, onRightClick or onDismissRequest.
 */
package com.lorbezo.ai.ui.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.lorbezo.ai.ui.compose.extensions.clickableNoIndication

/**
 * 确认对话框组件。
 * 
 * 特点：
 * - 支持标题和副标题（副标题可选）
 * - 左右按钮各占 50% 宽度，带分割线
 * - 使用 androidx.compose.ui.window.Dialog
 * - 自动响应屏幕旋转
 * 
 * @param visible 是否显示对话框
 * @param title 标题文字
 * @param subtitle 副标题文字（可选）
 * @param leftButtonText 左侧按钮文字
 * @param rightButtonText 右侧按钮文字
 * @param onLeftClick 左侧按钮点击回调
 * @param onRightClick 右侧按钮点击回调
 * @param onDismissRequest 对话框关闭回调（点击遮罩或返回键时触发）
 * @param modifier 外部传入的修饰符
 * @param dialogWidthRatio 对话框宽度占屏幕宽度的比例，默认 0.8f（80%）
 * @param cornerRadius 圆角半径，默认 10.dp
 * @param backgroundColor 对话框背景色，默认白色
 * @param titleColor 标题文字颜色，默认黑色
 * @param leftButtonTextColor 左侧按钮文字颜色，默认 #888DA1 (RGB: 136, 141, 161)
 * @param rightButtonTextColor 右侧按钮文字颜色，默认 themePurple
 * @param dividerColor 按钮分割线颜色，默认 #E9EBEE (RGB: 233, 235, 238)
 * @param dismissOnBackPress 是否可以通过返回键关闭，默认 true
 * @param dismissOnClickOutside 是否可以通过点击外部关闭，默认 true
 */
@Composable
fun ConfirmDialog(
    visible: Boolean,
    title: String,
    subtitle: String? = null,
    leftButtonText: String,
    rightButtonText: String,
    onLeftClick: () -> Unit,
    onRightClick: () -> Unit,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    dialogWidthRatio: Float = 0.8f,
    cornerRadius: Dp = 10.dp,
    backgroundColor: Color = Color.White,
    titleColor: Color = Color.Black,
    leftButtonTextColor: Color = Color(0xFF888DA1), // RGB: 136, 141, 161
    rightButtonTextColor: Color = themePurple,
    dividerColor: Color = Color(0xFFE9EBEE), // RGB: 233, 235, 238
    dismissOnBackPress: Boolean = true,
    dismissOnClickOutside: Boolean = true,
) {
    // Returning before Dialog removes the whole window from composition, so hiding depends
    // entirely on the caller passing visible = false.
    if (!visible) return

    // 获取屏幕配置，响应旋转
    val configuration = LocalConfiguration.current
    // The width is read from the current Configuration, so a rotation that changes the
    // configuration recomposes this with the new screen width.
    val screenWidthDp = configuration.screenWidthDp.dp
    // For example, a 360dp-wide screen with the default 0.8 ratio gives a 288dp card, and rotating
    // to 640dp wide gives 512dp.
    val dialogWidth = screenWidthDp * dialogWidthRatio

    // The two property flags decide whether back press and outside taps call onDismissRequest;
    // with both false, only the button callbacks can lead the caller to close it.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(
            dismissOnBackPress = dismissOnBackPress,
            dismissOnClickOutside = dismissOnClickOutside
        )
    ) {
        // The caller's modifier comes first in the chain, and clip is placed before background so
        // the fill is drawn inside the rounded shape rather than as a square behind it.
        Box(
            modifier = modifier
                .width(dialogWidth)
                .wrapContentHeight()
                .clip(RoundedCornerShape(cornerRadius))
                .background(backgroundColor)
        ) {
            // Title and subtitle are each emitted only when non-blank, but the button row is
            // always present. In the row, both texts use weight(1f) around the 1dp spacer, so a
            // 288dp card gives each about 143.5dp. Because clickable precedes the 15dp vertical
            // padding, that padding is part of the tap area.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
            ) {
                // 标题
                if (!title.isBlank()) {
                    // An empty or whitespace-only title is skipped. The bottom padding drops to
                    // 12dp when a subtitle follows, so the two texts sit closer; a lone title gets
                    // 24dp above and below.
                    Text(
                        text = title,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                start = 20.dp,
                                top = 24.dp,
                                end = 20.dp,
                                bottom = if (subtitle.isNullOrBlank()) 24.dp else 12.dp
                            ),
                        color = titleColor,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                }

                // 副标题（可选）
                if (!subtitle.isNullOrBlank()) {
                    // isNullOrBlank lets subtitle be used here as a non-null String. Its top
                    // padding is 24dp only when the title was skipped, so the card keeps the same
                    // top gap whichever text comes first.
                    Text(
                        text = subtitle,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                start = 24.dp,
                                top = if (title.isBlank()) 24.dp else 0.dp,
                                end = 24.dp,
                                bottom = 24.dp
                            ),
                        color = titleColor,
                        fontSize = 16.sp,
                        textAlign = TextAlign.Center
                    )
                }

                // 按钮区域
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 2.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // 左侧按钮
                    Text(
                        text = leftButtonText,
                        modifier = Modifier
                            .weight(1f)
                            .clickableNoIndication { onLeftClick() }
                            .padding(vertical = 15.dp),
                        color = leftButtonTextColor,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center
                    )

                    // 分割线
                    Spacer(
                        modifier = Modifier
                            .width(1.dp)
                            .height(20.dp)
                            .background(dividerColor)
                    )

                    // 右侧按钮
                    Text(
                        text = rightButtonText,
                        modifier = Modifier
                            .weight(1f)
                            .clickableNoIndication { onRightClick() }
                            .padding(vertical = 15.dp),
                        color = rightButtonTextColor,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}
