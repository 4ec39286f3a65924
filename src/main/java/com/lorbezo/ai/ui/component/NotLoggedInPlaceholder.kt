/*
 * Fills the space it is given with a centred empty-state picture, a hint line and a pill-shaped
 * button that calls onLogin when tapped. The caller can replace the hint text, but the button
 * label is fixed. No state is held, so showing or hiding the placeholder is up to the caller.
 */
package com.lorbezo.ai.ui.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorbezo.ai.R
import com.lorbezo.ai.ui.compose.extensions.clickableNoIndication
import com.lorbezo.ai.ui.compose.themePurple

/**
 * 未登录占位页：提示登录，点击按钮回调 onLogin。
 */
@Composable
fun NotLoggedInPlaceholder(
    onLogin: () -> Unit,
    modifier: Modifier = Modifier,
    text: String = "登录后即可与AI智能体对话",
) {
    // Same layout as EmptyPage, with a login button under the text.
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // Centring happens twice. The Box centres the Column in the whole area, and the Column
        // centres its children horizontally, so the block stays in the middle at any size.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // ContentScale.Fit keeps the picture's aspect ratio and fits it inside the 180 by
            // 120dp box, so no part of it is cropped.
            Image(
                painter = painterResource(R.mipmap.icon_empty),
                contentDescription = null,
                modifier = Modifier.size(180.dp, 120.dp),
                contentScale = ContentScale.Fit,
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = text,
                color = Color(0xFF888DA1),
                fontSize = 14.sp,
            )
            Spacer(modifier = Modifier.height(20.dp))
            // Modifier order shapes the button. Clip and background come before the click handler,
            // so taps are bounded by the pill. The last padding lies inside the background, so it
            // widens the purple pill around the text instead of adding empty space outside it.
            Text(
                text = "去登录",
                modifier = Modifier
                    .clip(RoundedCornerShape(22.dp))
                    .background(themePurple)
                    .clickableNoIndication { onLogin() }
                    .padding(horizontal = 36.dp, vertical = 10.dp),
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}
