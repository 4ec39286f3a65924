/*
 * Shows a blocking loading overlay. When visible, a Dialog hosts a centred box holding a rounded,
 * tinted column with a spinning indicator above a caption. The caller owns visibility, since the
 * dialog never closes itself.
 */
package com.lorbezo.ai.ui.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

/**
 * 全局loading弹窗
 * @param visible 是否显示
 * @param modifier Modifier
 * @param backgroundColor 背景颜色
 * @param indicatorColor 转圈颜色
 * @param title loading提示文字
 */
@Composable
fun LoadingDialog(
    visible: Boolean,
    modifier: Modifier = Modifier,
    backgroundColor: Color = Color(0x80000000),
    indicatorColor: Color = themePurple,
    title: String = "加载中..."
) {
    // Returning early keeps the Dialog out of composition, so setting visible to false is the only
    // way to close it.
    if (!visible) return

    // The empty dismiss handler ignores back presses and outside taps, so the overlay stays until
    // the caller hides it.
    Dialog(onDismissRequest = {}) {
        Box(
            modifier = modifier
                .wrapContentSize()
                .background(Color.Transparent),
            contentAlignment = Alignment.Center
        ) {
            // Order matters here: clipping before background keeps the tint inside the theme's
            // medium shape, and padding after background puts the 48 by 24 dp inset inside the
            // tinted area.
            Column(
                modifier = Modifier
                    .clip(MaterialTheme.shapes.medium)
                    .background(backgroundColor)
                    .padding(horizontal = 48.dp, vertical = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(36.dp),
                    color = indicatorColor,
                    strokeWidth = 3.dp
                )
                Spacer(modifier = Modifier.height(12.dp))
                // The caption is always white, so backgroundColor must stay dark enough to read
                // it; the default 0x80000000 is half-transparent black.
                Text(
                    text = title,
                    color = Color.White,
                    fontSize = 14.sp,
                )
            }
        }
    }
}
