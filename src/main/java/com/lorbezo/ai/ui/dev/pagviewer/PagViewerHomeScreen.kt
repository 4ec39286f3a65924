package com.lorbezo.ai.ui.dev.pagviewer

import android.app.Activity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** PAGViewer Demo 菜单项。 */
private val pagMenuEntries = listOf(
    PagMenuEntry(
        index = "01",
        title = "单文件播放",
        summary = "播放 effects/Ani424.pag，注册两种字体并替换文字组",
        target = PagViewSingleActivitry::class.java,
    ),
    PagMenuEntry(
        index = "02",
        title = "模板素材替换",
        summary = "audio.pag：替换占位图 / 区间替换 / 删除时间段 / 拖动图层 / 导出 MP4",
        target = ViewerSampleActivity::class.java,
    ),
    PagMenuEntry(
        index = "03",
        title = "裁剪模板调试",
        summary = "命名模板在 8:16~10:16 画布下的裁剪矩阵、对齐方式与可编辑区域",
        target = CropSampleActivity::class.java,
    ),
)

/**
 * PAGViewer Demo 首页：列出各调试页，点击把目标 Activity 交给 [onPick]。
 */
@Composable
fun PagViewerHomeScreen(onPick: (Class<out Activity>) -> Unit) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Text(
                text = "PAGViewer Demo",
                color = Color(0xFF1B243E),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(bottom = 6.dp)
            )
        }
        items(pagMenuEntries) { entry ->
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onPick(entry.target) },
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFFF5F6F9)),
                elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text = entry.index, color = Color(0xFF1976D2), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(14.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(text = entry.title, color = Color(0xFF1B243E), fontSize = 15.sp, fontWeight = FontWeight.Medium)
                        Text(text = entry.summary, color = Color(0xFF7A8499), fontSize = 12.sp)
                    }
                }
            }
        }
    }
}
