package com.lorbezo.ai.ui.dev.pip

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 画中画 Demo 页面中固定不变的 Compose 内容。
 */
object ComposableSingletonsPipDemoActivity {

    /** 顶栏标题 */
    val title: @Composable () -> Unit = {
        Text("画中画 Demo", fontWeight = FontWeight.Bold)
    }

    /** 顶栏返回图标 */
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.ArrowBack, contentDescription = "返回")
    }

    /** 「预览动画」按钮内容 */
    val previewButtonContent: @Composable RowScope.() -> Unit = {
        Text("预览动画", fontSize = 13.sp)
    }

    /** 「合成并保存到相册」按钮内容 */
    val exportButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Save, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("合成并保存到相册", fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}
