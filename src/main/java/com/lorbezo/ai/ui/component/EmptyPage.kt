/*
 * Draws a full-size placeholder: a fixed-size image with a grey caption beneath it, both centred.
 * Callers can swap the caption and the drawable resource; the defaults give the built-in icon and
 * a generic no-data label.
 */
package com.lorbezo.ai.ui.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorbezo.ai.R

/**
 * 空页面
 */
@Composable
fun EmptyPage(
    modifier: Modifier = Modifier,
    text: String = "无数据",
    iconRes: Int = R.mipmap.icon_empty,
) {
    // fillMaxSize is applied after the caller's modifier, so the page always claims all available
    // space and centres the column in it.
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // ContentScale.Fit keeps the icon's aspect ratio inside the fixed 180 by 120 dp box.
            // The image is decorative, so it has no content description.
            Image(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size(180.dp, 120.dp),
                contentScale = ContentScale.Fit,
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = text,
                color = Color(0xFF888DA1), // 灰色
                fontSize = 14.sp,
            )
        }
    }
}
