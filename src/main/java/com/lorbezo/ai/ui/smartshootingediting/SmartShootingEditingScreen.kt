package com.lorbezo.ai.ui.smartshootingediting

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lorbezo.ai.R
import com.lorbezo.ai.bean.BannerBean
import com.lorbezo.ai.bean.ScriptBean
import com.lorbezo.ai.ui.compose.TopGradientBackground
import com.lorbezo.ai.ui.compose.bgColor
import com.lorbezo.ai.ui.compose.extensions.clickableNoIndication
import com.lorbezo.ai.ui.compose.rounded12dp
import com.lorbezo.ai.ui.compose.rounded8dp
import com.lorbezo.ai.ui.compose.themePurple
import kotlinx.coroutines.delay

/**
 * 首页（智能拍剪）。
 *
 * 自上而下：搜索栏、轮播图、功能入口、一键拍摄 / 热点追踪 / 近期热榜三个脚本分区。
 * 分区为空时不显示；点击脚本进入详情，各入口的跳转由调用方决定。
 */
@Composable
fun SmartShootingEditingScreen(
    uiState: SmartShootingEditingUiState,
    onBannerClick: (BannerBean) -> Unit = DefaultBannerClick,
    onMaterialClick: () -> Unit = NoOpAction2,
    onCreatorClick: () -> Unit = NoOpAction3,
    onMyScriptClick: () -> Unit = NoOpAction4,
    onScriptClick: (ScriptBean) -> Unit = NoOpScriptAction,
    onFavoriteClick: () -> Unit = NoOpAction6,
    onSearchClick: () -> Unit = NoOpAction7
) {
    // 功能入口与点击动作一一对应
    val features = listOf(
        FeatureEntry(R.mipmap.icon_smart_shooting_editing_best_selling_copywriting, "爆款文案", Color(0xFFFFF1EA)) to onMaterialClick,
        FeatureEntry(R.mipmap.icon_smart_shooting_editing_one_click_editing, "一键成片", Color(0xFFF1EAFF)) to onCreatorClick,
        FeatureEntry(R.mipmap.icon_smart_shooting_editing_teleprompter, "我的脚本", Color(0xFFE9F3FF)) to onMyScriptClick,
        FeatureEntry(R.mipmap.icon_smart_shooting_editing_like, "我的收藏", Color(0xFFFFECEF)) to onFavoriteClick
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(bgColor)
    ) {
        TopGradientBackground()
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            item {
                Text(
                    text = "智能拍剪",
                    modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp),
                    color = Color(0xFF1D2129),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
                SearchBar(onSearchClick)
            }
            if (uiState.banners.isNotEmpty()) {
                item { BannerPager(uiState.banners, onBannerClick) }
            }
            item { FeatureRow(features) }
            if (uiState.oneClickScripts.isNotEmpty()) {
                item {
                    SectionHeader(R.mipmap.icon_smart_shooting_editing_one_click_photo_capture, "一键拍摄", onMaterialClick)
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        items(uiState.oneClickScripts, key = { it.id }) { script ->
                            OneClickScriptCard(script) { onScriptClick(script) }
                        }
                    }
                }
            }
            if (uiState.hotspotScripts.isNotEmpty()) {
                item { SectionHeader(R.mipmap.icon_smart_shooting_editing_hotspot, "热点追踪", onSearchClick) }
                items(uiState.hotspotScripts, key = { "hotspot_${it.id}" }) { script ->
                    ScriptRow(script, rank = null) { onScriptClick(script) }
                }
            }
            if (uiState.hotListScripts.isNotEmpty()) {
                item { SectionHeader(R.mipmap.icon_smart_shooting_editing_recent_hot_list, "近期热榜", onMaterialClick) }
                itemsIndexed(uiState.hotListScripts, key = { _, it -> "hotlist_${it.id}" }) { index, script ->
                    ScriptRow(script, rank = index + 1) { onScriptClick(script) }
                }
            }
            item { Spacer(modifier = Modifier.height(16.dp)) }
        }
    }
}

@Composable
private fun SearchBar(onSearchClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .height(36.dp)
            .clip(CircleShape)
            .background(Color.White)
            .clickableNoIndication(onClick = onSearchClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(R.mipmap.icon_search),
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = "搜索热点与政策文案", color = Color(0xFF86909C), fontSize = 14.sp)
    }
}

@Composable
private fun BannerPager(banners: List<BannerBean>, onBannerClick: (BannerBean) -> Unit) {
    val pagerState = rememberPagerState { banners.size }
    // 多张时每 3 秒切到下一张，最后一张后回到第一张
    LaunchedEffect(banners.size) {
        if (banners.size <= 1) return@LaunchedEffect
        while (true) {
            delay(3000)
            pagerState.animateScrollToPage((pagerState.currentPage + 1) % banners.size)
        }
    }
    Box(
        modifier = Modifier
            .padding(horizontal = 16.dp)
            .fillMaxWidth()
            .aspectRatio(343f / 120f)
            .clip(rounded12dp)
    ) {
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
            val banner = banners[page]
            AsyncImage(
                model = banner.picUrl,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                placeholder = painterResource(R.mipmap.ic_material_detail_placeholder),
                error = painterResource(R.mipmap.ic_material_detail_placeholder),
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(onClick = BannerClickAction(onBannerClick, banner))
            )
        }
        if (banners.size > 1) {
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                repeat(banners.size) { index ->
                    Box(
                        modifier = Modifier
                            .size(if (index == pagerState.currentPage) 8.dp else 5.dp)
                            .clip(CircleShape)
                            .background(if (index == pagerState.currentPage) Color.White else Color(0x99FFFFFF))
                    )
                }
            }
        }
    }
}

@Composable
private fun FeatureRow(features: List<Pair<FeatureEntry, () -> Unit>>) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        features.forEach { (entry, onClick) ->
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(rounded12dp)
                    .background(entry.bg)
                    .clickable(onClick = onClick)
                    .padding(vertical = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(entry.icon),
                    contentDescription = entry.label,
                    modifier = Modifier.size(36.dp)
                )
                Spacer(modifier = Modifier.height(6.dp))
                Text(text = entry.label, color = Color(0xFF1D2129), fontSize = 13.sp)
            }
        }
    }
}

@Composable
private fun SectionHeader(icon: Int, title: String, onMoreClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(painter = painterResource(icon), contentDescription = null, modifier = Modifier.size(20.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = Color(0xFF1D2129),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = "更多 >",
            modifier = Modifier.clickableNoIndication(onClick = onMoreClick),
            color = Color(0xFF86909C),
            fontSize = 12.sp
        )
    }
}

@Composable
private fun OneClickScriptCard(script: ScriptBean, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .width(120.dp)
            .clip(rounded8dp)
            .background(Color.White)
            .clickable(onClick = onClick)
    ) {
        AsyncImage(
            model = scriptImageUrl(script),
            contentDescription = script.title,
            contentScale = ContentScale.Crop,
            placeholder = painterResource(R.mipmap.ic_material_detail_placeholder),
            error = painterResource(R.mipmap.ic_material_detail_placeholder),
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(3f / 4f)
        )
        Text(
            text = script.title.orEmpty(),
            modifier = Modifier.padding(8.dp),
            color = Color(0xFF1D2129),
            fontSize = 13.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
private fun ScriptRow(script: ScriptBean, rank: Int?, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 5.dp)
            .fillMaxWidth()
            .clip(rounded8dp)
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (rank != null) {
            // 前三名用主题色
            Text(
                text = rank.toString(),
                modifier = Modifier.width(24.dp),
                color = if (rank <= 3) themePurple else Color(0xFF86909C),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }
        AsyncImage(
            model = scriptImageUrl(script),
            contentDescription = script.title,
            contentScale = ContentScale.Crop,
            placeholder = painterResource(R.mipmap.ic_material_detail_placeholder),
            error = painterResource(R.mipmap.ic_material_detail_placeholder),
            modifier = Modifier
                .size(64.dp)
                .clip(rounded8dp)
        )
        Spacer(modifier = Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = script.title.orEmpty(),
                color = Color(0xFF1D2129),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                val label = script.hotLabel
                if (!label.isNullOrBlank()) {
                    Image(
                        painter = painterResource(hotLabelIcon(label)),
                        contentDescription = null,
                        modifier = Modifier.size(14.dp)
                    )
                    Spacer(modifier = Modifier.width(2.dp))
                    Text(text = label, color = Color(0xFFFF5A36), fontSize = 11.sp)
                    Spacer(modifier = Modifier.width(8.dp))
                }
                script.tags.orEmpty().take(2).forEach { tag ->
                    Text(
                        text = "#$tag",
                        modifier = Modifier.padding(end = 6.dp),
                        color = Color(0xFF86909C),
                        fontSize = 11.sp,
                        maxLines = 1
                    )
                }
                Spacer(modifier = Modifier.weight(1f))
                if (script.likeCount > 0) {
                    Image(
                        painter = painterResource(R.mipmap.icon_smart_shooting_editing_hot),
                        contentDescription = null,
                        modifier = Modifier.size(12.dp)
                    )
                    Text(text = script.likeCount.toString(), color = Color(0xFF86909C), fontSize = 11.sp)
                }
            }
        }
    }
}

// 列表封面：优先展示图，其次封面、配图
private fun scriptImageUrl(script: ScriptBean): String? =
    script.displayImgUrl?.takeIf { it.isNotBlank() }
        ?: script.coverImg?.takeIf { it.isNotBlank() }
        ?: script.imgUrl?.takeIf { it.isNotBlank() }

// 热度标签对应的小图标
private fun hotLabelIcon(label: String): Int = when {
    label.contains("爆款") -> R.mipmap.icon_smart_shooting_editing_baokuan
    label.contains("热门") -> R.mipmap.icon_smart_shooting_editing_remen
    label.contains("趋势") -> R.mipmap.icon_smart_shooting_editing_qushi
    else -> R.mipmap.icon_smart_shooting_editing_hot
}
