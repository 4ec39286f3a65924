/*
 * Draws a bottom sheet over a dimmed full-screen scrim, listing four upload notes for photo-based
 * digital humans above a gradient confirm button. The scrim, the close icon and the system back
 * key all call onDismiss. The sheet itself swallows taps, so touches inside it never reach the
 * scrim. The confirm text defaults to an upload prompt but can be replaced by the caller.
 */
package com.lorbezo.ai.ui.digital.speach.component

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorbezo.ai.ui.compose.extensions.clickableNoIndication

/**
 * 照片数字人的生成须知底部弹窗，与 [DigitalVideoSampleDialog] 同样式。点击遮罩或关闭图标调用
 * onDismiss，底部按钮调用 onConfirm。
 */
@Composable
fun DigitalImageSampleDialog(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    confirmText: String = "我已知晓，上传图片"
) {
    // 与上传处理一致：最小 720*1280，超出 9:16 的部分居中裁剪
    val notes = listOf(
        "1. 请上传本人或已获授权的单人正面照片，五官清晰、无遮挡。",
        "2. 图片最小尺寸为 720*1280，建议使用竖屏 9:16 照片。",
        "3. 非 9:16 的照片会按中心裁剪为 9:16，请让人物位于画面中央。",
        "4. 光线均匀、背景简洁的照片生成效果更好。"
    )

    // Back presses are intercepted while this composable is in composition, so the dialog closes
    // instead of the screen below handling back.
    BackHandler { onDismiss() }

    // The full-screen box is both the dim layer and the outside-tap target.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.6f))
            .clickableNoIndication { onDismiss() }
    ) {
        // Aligned to the bottom with only its top corners rounded, so it reads as a sheet. The
        // empty click handler at the end of its modifier chain consumes taps so they do not fall
        // through to the scrim's dismiss.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .wrapContentHeight()
                .clip(RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp))
                .background(Color.White)
                .padding(horizontal = 18.dp)
                .clickableNoIndication { }
        ) {
            // A fixed 54 dp header row. The title stays centred while the close icon is pinned to
            // the right end.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "数字人生成须知",
                    color = Color.Black,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Medium
                )
                // Tint is unspecified, so the icon keeps the colours of its resource. The id is
                // resolved by name at runtime.
                Icon(
                    painter = painterResource(id = digitalImageResId("nav_icon_close")),
                    contentDescription = "关闭",
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .size(20.dp)
                        .clickableNoIndication { onDismiss() },
                    tint = Color.Unspecified
                )
            }

            Spacer(modifier = Modifier.height(14.dp))

            // The notes sit in a rounded grey card. Each entry is one Text, so long lines wrap
            // inside the card at a 24 sp line height.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFF5F6F9))
                    .padding(horizontal = 14.dp, vertical = 12.dp)
            ) {
                notes.forEach { note ->
                    Text(
                        text = note,
                        color = Color(0xFF111B43),
                        fontSize = 14.sp,
                        lineHeight = 24.sp
                    )
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // A pill-shaped button filled with a horizontal two-colour gradient. Tapping anywhere
            // in its 44 dp height calls onConfirm.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .clip(CircleShape)
                    .background(
                        Brush.horizontalGradient(
                            listOf(Color(0xFF8B3DFF), Color(0xFF6D14E0))
                        )
                    )
                    .clickableNoIndication { onConfirm() },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = confirmText,
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium
                )
            }

            Spacer(modifier = Modifier.height(32.dp))
        }
    }
}

// Resolves a resource by name, looking in mipmap first and then in drawable.
@Composable
private fun digitalImageResId(name: String): Int {
    val context = LocalContext.current
    // A zero id means no mipmap has that name, so the drawable lookup follows. 0 is also what
    // comes back when neither type has it.
    val mipmapId = context.resources.getIdentifier(name, "mipmap", context.packageName)
    if (mipmapId != 0) {
        return mipmapId
    }
    return context.resources.getIdentifier(name, "drawable", context.packageName)
}

/**
 * Preview with no-op callbacks and the default confirm text.
 */
@Preview
@Composable
private fun DigitalImageSampleDialogPreview() {
    DigitalImageSampleDialog(
        onDismiss = {},
        onConfirm = {}
    )
}
