/*
 * Shows a points screen with a balance header, a two-tab bar and a swipeable pager holding a
 * purchase-records list and a points-history list, each loaded in pages of PAGE_SIZE.
 * MyPointsScreen keeps all list data and paging flags as remembered Compose state. A request
 * helper first records the requested page and the refresh or load-more flag, then asks
 * MyPointsViewModel to fetch; a LaunchedEffect keyed on the matching ui state flow later replaces
 * or appends the result, reading that recorded page. ObserveLoadMore watches each list's scroll
 * position and requests the next page when the last record comes into view, while pull-to-refresh
 * requests page 1 again. The header balance comes only from page 1 of the points-history response.
 */
package com.lorbezo.ai.ui.vip.mypoints

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorbezo.ai.R
import com.lorbezo.ai.base.BaseComposeActivity
import com.lorbezo.ai.network.UiState
import com.lorbezo.ai.ui.component.EmptyPage
import com.lorbezo.ai.ui.compose.bgColor as BgColor
import com.lorbezo.ai.ui.compose.rounded10dp as Rounded10dp
import com.lorbezo.ai.ui.compose.rounded22dp as Rounded22dp
import com.lorbezo.ai.ui.compose.rounded8dp as Rounded8dp
import com.lorbezo.ai.ui.compose.themePurple as ThemePurple
import com.lorbezo.ai.ui.compose.Toolbar
import com.lorbezo.ai.ui.compose.white as White
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.launch

class MyPointsActivity : BaseComposeActivity() {

    /**
     * Obtained through viewModels(), so it is created lazily on first access and kept across
     * configuration changes; the extension functions at the bottom of the file also call it, which
     * is why it is internal rather than private.
     */
    internal val viewModel: MyPointsViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Builds the whole screen from MyPointsScreen; all screen state lives inside that composable
     * or in viewModel.
     */
    override fun setComposeContent() {
        setComposeContent { MyPointsScreen() }
    }

    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    private fun MyPointsScreen() {
        val statusBarHeight = getStatusBarPadding()
        val pointsUiState by viewModel.myPointsState.collectAsStateWithLifecycle()
        val purchaseUiState by viewModel.purchaseRecordsState.collectAsStateWithLifecycle()
        val scope = rememberCoroutineScope()
        // Order matters: index 0 must be purchase records and index 1 points details, matching
        // TAB_PURCHASE and TAB_DETAIL in the pager's when below.
        val tabTitles = listOf(
            stringResource(R.string.my_points_purchase_records),
            stringResource(R.string.my_points_detail_title)
        )
        // Starts on the purchase-records tab; the page count comes from tabTitles, so adding a
        // title adds a pager page that the when below must also handle.
        val pagerState = rememberPagerState(initialPage = TAB_PURCHASE) { tabTitles.size }

        // 购买记录列表状态与分页
        var purchaseList by remember { mutableStateOf<List<PurchaseRecordItem>>(emptyList()) }
        // purchaseCurrentPage is the last page whose result was applied, and load-more asks for
        // purchaseCurrentPage + 1; purchaseRequestingPage is the page of the latest request and
        // tells the result handler whether to replace (page 1) or append.
        var purchaseCurrentPage by remember { mutableStateOf(1) }
        var purchaseRequestingPage by remember { mutableStateOf(1) }
        var purchaseHasMore by remember { mutableStateOf(true) }
        var purchaseRefreshing by remember { mutableStateOf(false) }
        var purchaseLoadingMore by remember { mutableStateOf(false) }
        // Becomes true after the first result of either kind, so the empty page is not shown
        // before the first response arrives.
        var purchaseInitialized by remember { mutableStateOf(false) }

        // 积分明细列表状态与分页
        var detailList by remember { mutableStateOf<List<PointRecordItem>>(emptyList()) }
        // Same roles as the purchase paging fields above, applied to the points-detail list.
        var detailCurrentPage by remember { mutableStateOf(1) }
        var detailRequestingPage by remember { mutableStateOf(1) }
        var detailHasMore by remember { mutableStateOf(true) }
        var detailRefreshing by remember { mutableStateOf(false) }
        var detailLoadingMore by remember { mutableStateOf(false) }
        var detailInitialized by remember { mutableStateOf(false) }

        // Balance shown in the header; set only from a page-1 points-detail response, and stays 0
        // until one succeeds.
        var totalPoints by remember { mutableStateOf(0) }

        // Both list states are hoisted above the pager so scroll position survives when the pager
        // drops an off-screen page, and so ObserveLoadMore can watch them.
        val purchaseListState = rememberLazyListState()
        val detailListState = rememberLazyListState()

        // The flags are written before the fetch so that, when the result arrives through
        // purchaseRecordsState, the effect below already sees which page was asked for and which
        // spinner to clear.
        fun requestPurchasePage(pageNo: Int, refreshing: Boolean, loadingMore: Boolean) {
            purchaseRequestingPage = pageNo
            purchaseRefreshing = refreshing
            purchaseLoadingMore = loadingMore
            viewModel.fetchPurchaseRecords(pageNo, PAGE_SIZE)
        }

        // Mirror of requestPurchasePage for the points-detail list; its result comes back through
        // myPointsState.
        fun requestDetailPage(pageNo: Int, refreshing: Boolean, loadingMore: Boolean) {
            detailRequestingPage = pageNo
            detailRefreshing = refreshing
            detailLoadingMore = loadingMore
            viewModel.fetchPointsDetails(pageNo, PAGE_SIZE)
        }

        // Keyed on Unit, so it runs once when the screen first composes and loads page 1 of both
        // tabs, whichever tab is visible.
        LaunchedEffect(Unit) {
            requestPurchasePage(1, refreshing = true, loadingMore = false)
            requestDetailPage(1, refreshing = true, loadingMore = false)
        }

        // 购买记录数据响应
        LaunchedEffect(purchaseUiState) {
            // Re-runs each time the collected purchase state changes; Loading needs no action
            // because the refreshing or loading-more flag was already set by requestPurchasePage.
            when (val result = purchaseUiState) {
                is UiState.Success -> {
                    val data = result.data.data
                    val records = data.list ?: emptyList()
                    // Page 1 replaces the list, later pages append: with 20 items loaded and page
                    // 2 returning 20, the list grows to 40.
                    purchaseList = if (purchaseRequestingPage == 1) records else purchaseList + records
                    // Only advanced on success, so after an error the next load-more asks for the
                    // same page again.
                    purchaseCurrentPage = purchaseRequestingPage
                    val total = data.total
                    // With a server total, more exists while the loaded count is below it: total
                    // 45 gives true after pages of 20 and 20 (40 < 45) and false after a last page
                    // of 5 (45). Without a total, a full page of 20 counts as possibly more, so
                    // one extra request may come back empty.
                    purchaseHasMore = if (total != null) {
                        purchaseList.size < total
                    } else {
                        records.size >= PAGE_SIZE
                    }
                    purchaseRefreshing = false
                    purchaseLoadingMore = false
                    purchaseInitialized = true
                }
                is UiState.Error -> {
                    // Clearing both flags and marking initialized lets the user retry by pulling
                    // or scrolling; if page 1 fails with nothing loaded, the empty page is shown.
                    purchaseRefreshing = false
                    purchaseLoadingMore = false
                    purchaseInitialized = true
                    toast(result.message)
                }
                UiState.Loading -> {
                }
            }
        }

        // 积分明细数据响应
        LaunchedEffect(pointsUiState) {
            // Same handling as the purchase effect, driven by myPointsState and the detail paging
            // fields.
            when (val result = pointsUiState) {
                is UiState.Success -> {
                    val data = result.data.data
                    val records = data.list ?: emptyList()
                    detailList = if (detailRequestingPage == 1) records else detailList + records
                    // Only page 1 supplies the balance; appended pages leave totalPoints
                    // unchanged, and a missing availablePoints shows as 0.
                    if (detailRequestingPage == 1) {
                        totalPoints = data.availablePoints ?: 0
                    }
                    detailCurrentPage = detailRequestingPage
                    val total = data.total
                    detailHasMore = if (total != null) {
                        detailList.size < total
                    } else {
                        records.size >= PAGE_SIZE
                    }
                    detailRefreshing = false
                    detailLoadingMore = false
                    detailInitialized = true
                }
                is UiState.Error -> {
                    detailRefreshing = false
                    detailLoadingMore = false
                    detailInitialized = true
                    toast(result.message)
                }
                UiState.Loading -> {
                }
            }
        }

        // 购买记录列表底部滚动检测
        ObserveLoadMore(
            state = purchaseListState,
            listSize = purchaseList.size,
            hasMore = purchaseHasMore,
            isRefreshing = purchaseRefreshing,
            isLoadingMore = purchaseLoadingMore,
            onLoadMore = { requestPurchasePage(purchaseCurrentPage + 1, refreshing = false, loadingMore = true) }
        )

        // 积分明细列表底部滚动检测
        ObserveLoadMore(
            state = detailListState,
            listSize = detailList.size,
            hasMore = detailHasMore,
            isRefreshing = detailRefreshing,
            isLoadingMore = detailLoadingMore,
            onLoadMore = { requestDetailPage(detailCurrentPage + 1, refreshing = false, loadingMore = true) }
        )

        // Status bar height is applied as top padding so the toolbar sits below it; the pager
        // takes the remaining height through weight(1f).
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(BgColor)
                .padding(top = statusBarHeight)
        ) {
            Toolbar(
                title = stringResource(R.string.my_points_title),
                onBackClick = { finish() }
            )

            MyPointsHeader(totalPoints = totalPoints, modifier = Modifier.padding(top = 8.dp))

            // animateScrollToPage suspends, so tab clicks launch it in the composition-bound
            // scope; the tab bar itself reads pagerState.currentPage to show the selection.
            PointsTabBar(
                tabs = tabTitles,
                pagerState = pagerState,
                onTabClick = { index -> scope.launch { pagerState.animateScrollToPage(index) } },
                modifier = Modifier.padding(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 8.dp)
            )

            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
            ) { page ->
                when (page) {
                    // showEmpty needs both a completed first response and an empty list, so while
                    // page 1 is pending the bare list is shown instead. onRefresh clears hasMore
                    // before requesting page 1 so ObserveLoadMore cannot ask for a next page until
                    // the refresh result recomputes it.
                    TAB_PURCHASE -> PurchaseRecordsPage(
                        list = purchaseList,
                        state = purchaseListState,
                        isRefreshing = purchaseRefreshing,
                        isLoadingMore = purchaseLoadingMore,
                        hasMore = purchaseHasMore,
                        showEmpty = purchaseInitialized && purchaseList.isEmpty(),
                        onRefresh = {
                            purchaseHasMore = false
                            requestPurchasePage(1, refreshing = true, loadingMore = false)
                        }
                    )
                    // Same wiring as the purchase page, using the detail list state, flags and
                    // request helper.
                    TAB_DETAIL -> PointsDetailPage(
                        list = detailList,
                        state = detailListState,
                        isRefreshing = detailRefreshing,
                        isLoadingMore = detailLoadingMore,
                        hasMore = detailHasMore,
                        showEmpty = detailInitialized && detailList.isEmpty(),
                        onRefresh = {
                            detailHasMore = false
                            requestDetailPage(1, refreshing = true, loadingMore = false)
                        }
                    )
                }
            }
        }
    }

    @Composable
    private fun MyPointsHeader(totalPoints: Int, modifier: Modifier = Modifier) {
        // The background image sets the card height through FillWidth and wrapContentHeight; the
        // text column is overlaid, vertically centred at the start edge, and the whole box is
        // clipped to the 10dp rounded shape.
        Box(
            modifier = modifier
                .padding(horizontal = 12.dp)
                .fillMaxWidth()
                .wrapContentHeight()
                .clip(Rounded10dp)
        ) {
            Image(
                painter = painterResource(R.mipmap.bg_vip_my_point),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight(),
                contentScale = ContentScale.FillWidth
            )
            Column(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 20.dp)
            ) {
                Text(
                    text = stringResource(R.string.my_points_label),
                    style = TextStyle(color = Color(0xFF111B43), fontSize = 12.sp)
                )
                Text(
                    text = totalPoints.toString(),
                    modifier = Modifier.padding(top = 4.dp),
                    style = TextStyle(color = Color(0xFF111B43), fontSize = 24.sp, fontWeight = FontWeight.Bold)
                )
            }
        }
    }

    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    private fun PointsTabBar(
        tabs: List<String>,
        pagerState: PagerState,
        onTabClick: (Int) -> Unit,
        modifier: Modifier = Modifier
    ) {
        // maxWidth here is the width inside the 4dp padding, so with a 320dp inner width and two
        // tabs each tab is 160dp and the white block for page 1 is offset by 160dp. The block
        // follows currentPage, so it jumps between tabs instead of tracking a swipe, and it is
        // drawn before the Row so the labels sit on top of it.
        BoxWithConstraints(
            modifier = modifier
                .fillMaxWidth()
                .height(44.dp)
                .background(Color(0xFFEDEFF3), Rounded22dp)
                .padding(4.dp)
        ) {
            // 选中标签的背景块
            val tabWidth = maxWidth / tabs.size
            Box(
                modifier = Modifier
                    .offset(x = tabWidth * pagerState.currentPage)
                    .width(tabWidth)
                    .fillMaxHeight()
                    .background(White, Rounded22dp)
            )
            Row(modifier = Modifier.fillMaxSize()) {
                tabs.forEachIndexed { index, title ->
                    val selected = pagerState.currentPage == index
                    // Each cell takes an equal weight, matching tabWidth, and reports its index to
                    // onTabClick.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .clickable { onTabClick(index) },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = title,
                            style = TextStyle(
                                color = if (selected) ThemePurple else Color(0xFF9CA3B0),
                                fontSize = 14.sp,
                                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                            )
                        )
                    }
                }
            }
        }
    }

    @OptIn(ExperimentalMaterialApi::class)
    @Composable
    private fun PurchaseRecordsPage(
        list: List<PurchaseRecordItem>,
        state: LazyListState,
        isRefreshing: Boolean,
        isLoadingMore: Boolean,
        hasMore: Boolean,
        showEmpty: Boolean,
        onRefresh: () -> Unit
    ) {
        // The pull-refresh state calls onRefresh when the user releases past the threshold and
        // keeps the indicator shown while isRefreshing is true.
        val pullRefreshState = rememberPullRefreshState(isRefreshing, onRefresh)
        Box(modifier = Modifier
            .fillMaxSize()
            .pullRefresh(pullRefreshState)) {
            // The empty page replaces the list entirely, so no footer is shown with it.
            if (showEmpty) {
                EmptyPage(
                    modifier = Modifier.fillMaxSize(),
                    text = stringResource(R.string.my_points_empty)
                )
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = state
                ) {
                    // The footer is one extra item after the records, at index list.size;
                    // ObserveLoadMore compares against the last record's index, list.size - 1.
                    items(list) { item -> PurchaseRecordItemCard(item) }
                    item { ListFooter(isLoadingMore, hasMore) }
                }
            }
            // Drawn last in the Box so it overlays the list or empty page at the top.
            PullRefreshIndicator(
                refreshing = isRefreshing,
                state = pullRefreshState,
                modifier = Modifier.align(Alignment.TopCenter),
                contentColor = ThemePurple
            )
        }
    }

    @OptIn(ExperimentalMaterialApi::class)
    @Composable
    private fun PointsDetailPage(
        list: List<PointRecordItem>,
        state: LazyListState,
        isRefreshing: Boolean,
        isLoadingMore: Boolean,
        hasMore: Boolean,
        showEmpty: Boolean,
        onRefresh: () -> Unit
    ) {
        // Same layout and refresh handling as PurchaseRecordsPage; only the row composable
        // differs.
        val pullRefreshState = rememberPullRefreshState(isRefreshing, onRefresh)
        Box(modifier = Modifier
            .fillMaxSize()
            .pullRefresh(pullRefreshState)) {
            if (showEmpty) {
                EmptyPage(
                    modifier = Modifier.fillMaxSize(),
                    text = stringResource(R.string.my_points_empty)
                )
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = state
                ) {
                    items(list) { item -> PointDetailItem(item) }
                    item { ListFooter(isLoadingMore, hasMore) }
                }
            }
            PullRefreshIndicator(
                refreshing = isRefreshing,
                state = pullRefreshState,
                modifier = Modifier.align(Alignment.TopCenter),
                contentColor = ThemePurple
            )
        }
    }

    @Composable
    internal fun ListFooter(isLoadingMore: Boolean, hasMore: Boolean) {
        // Loading text takes priority; when neither loading nor finished, the footer draws nothing
        // and takes no space.
        if (isLoadingMore) {
            Text(
                text = "加载中...",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 12.dp),
                textAlign = TextAlign.Center,
                style = TextStyle(color = Color(0x8C1B243E), fontSize = 12.sp)
            )
        } else if (!hasMore) {
            Text(
                text = "没有更多了",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 12.dp),
                textAlign = TextAlign.Center,
                style = TextStyle(color = Color(0x8C1B243E), fontSize = 12.sp)
            )
        }
    }

    @Composable
    internal fun PurchaseRecordItemCard(item: PurchaseRecordItem) {
        // Expired records are drawn with dimmed name, grey price and remaining points, plus a tag
        // image in the top-left corner.
        val isExpired = item.isExpired
        val nameColor = if (isExpired) Color(0x73111B43) else Color(0xFF111B43)
        val payColor = if (isExpired) Color(0xFF9CA3B0) else ThemePurple
        val dateColor = Color(0x73111B43)
        val itemName = item.rewardName.orEmpty()
        val price = formatPrice(item.price)
        // Missing counts show as 0 and missing dates as empty strings, which are still passed into
        // the time format resources.
        val totalPoints = item.totalPoints ?: 0
        val remainingPoints = item.remainingPoints ?: 0
        val createTime = formatDate(item.createTime)
        val endTime = formatDate(item.endTime)

        // clip comes before background so the expired tag drawn at TopStart is cut to the same 8dp
        // rounded corners.
        Box(
            modifier = Modifier
                .padding(start = 12.dp, end = 12.dp, bottom = 12.dp)
                .fillMaxWidth()
                .clip(Rounded8dp)
                .background(White, Rounded8dp)
        ) {
            Column(modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 12.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = itemName,
                        modifier = Modifier
                            .weight(1f)
                            .padding(end = 8.dp),
                        style = TextStyle(color = nameColor, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    )
                    // The paid amount only appears when a price is present, so formatPrice's dash
                    // for null is never rendered here.
                    if (item.price != null) {
                        val payText = buildAnnotatedString {
                            withStyle(style = SpanStyle(
                                color = if (isExpired) Color(0xFF9CA3B0) else Color.Black,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Normal
                            )) {
                                append("实付 ")
                            }
                            withStyle(style = SpanStyle(
                                color = payColor,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Medium
                            )) {
                                append("¥ $price")
                            }
                        }
                        Text(text = payText)
                    }
                }

                // The credited total is drawn in the name colour and the remaining points in the
                // price colour, so remaining points turn grey when the record is expired.
                val pointsText = buildAnnotatedString {
                    withStyle(style = SpanStyle(color = nameColor)) {
                        append("到账${totalPoints}积分 | 剩余")
                    }
                    withStyle(style = SpanStyle(color = payColor)) {
                        append("${remainingPoints}积分")
                    }
                }
                Text(
                    text = pointsText,
                    modifier = Modifier.padding(top = 8.dp),
                    style = TextStyle(fontSize = 14.sp)
                )

                // The two date labels sit at opposite ends through SpaceBetween.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    val rechargeText = stringResource(R.string.my_points_recharge_time, createTime)
                    Text(text = rechargeText, style = TextStyle(color = dateColor, fontSize = 12.sp))
                    val expireText = stringResource(R.string.my_points_expire_time, endTime)
                    Text(text = expireText, style = TextStyle(color = dateColor, fontSize = 12.sp))
                }
            }
            if (isExpired) {
                Image(
                    painter = painterResource(R.mipmap.icon_my_points_have_expired_tag),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .size(48.dp),
                    contentScale = ContentScale.Fit
                )
            }
        }
    }

    @Composable
    internal fun PointDetailItem(item: PointRecordItem) {
        // Only operateType 1 is shown as a gain; any other value, including null, is shown as a
        // deduction. The sign comes from the type, not the stored number: points is taken as an
        // absolute value, so operateType 2 with points -50 or 50 both show -50.
        val isGain = item.operateType == 1
        val points = abs(item.points ?: 0)
        val title = item.remark.orEmpty()
        val timeText = formatTime(item.createTime)

        Row(
            modifier = Modifier
                .padding(start = 12.dp, end = 12.dp, bottom = 12.dp)
                .fillMaxWidth()
                .background(White, Rounded8dp)
                .padding(horizontal = 12.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    style = TextStyle(color = Color(0xFF111B43), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                )
                // The time line is dropped when createTime is missing or not positive, since
                // formatTime returns an empty string.
                if (timeText.isNotEmpty()) {
                    Text(
                        text = timeText,
                        modifier = Modifier.padding(top = 4.dp),
                        style = TextStyle(color = Color(0xFF9CA3B0), fontSize = 14.sp)
                    )
                }
            }
            Text(
                text = if (isGain) "+$points" else "-$points",
                textAlign = TextAlign.End,
                style = TextStyle(
                    color = if (isGain) ThemePurple else Color(0xFF111B43),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
            )
        }
    }

    // 列表滚动到末尾且可加载时触发加载下一页
    @Composable
    private fun ObserveLoadMore(
        state: LazyListState,
        listSize: Int,
        hasMore: Boolean,
        isRefreshing: Boolean,
        isLoadingMore: Boolean,
        onLoadMore: () -> Unit
    ) {
        // Each key change restarts collection, so the lambda always checks the latest gate values;
        // the loading-more flag is read through an updated state, so its clearing alone (as after
        // a failed page) restarts nothing. The restart re-emits the current position: if the list
        // is still at the bottom when a page lands, the next page is requested. This repeats until
        // the viewport is filled or hasMore is false.
        val currentLoadingMore by rememberUpdatedState(isLoadingMore)
        LaunchedEffect(state, listSize, hasMore, isRefreshing) {
            snapshotFlow {
                // Largest laid-out index, which includes the footer; null when nothing is laid
                // out, such as when the empty page is shown instead of the list. snapshotFlow
                // emits only when this index changes.
                state.layoutInfo.visibleItemsInfo.maxOfOrNull { it.index }
            }.collect { lastVisibleIndex ->
                if (lastVisibleIndex == null) return@collect
                // No request for an empty list, during a refresh, while a page is in flight or
                // after the last page; page 1 comes from the screen's startup effect instead.
                if (listSize <= 0 || isRefreshing || currentLoadingMore || !hasMore) return@collect
                // Fires once the last record is visible: with 20 records the last index is 19, so
                // seeing index 19 or the footer at 20 requests the next page.
                if (lastVisibleIndex >= listSize - 1) {
                    onLoadMore()
                }
            }
        }
    }

    /**
     * Treats time as epoch milliseconds and formats in the device's default locale and time zone;
     * null, zero or negative values give an empty string. A new formatter is built on every call.
     */
    private fun formatTime(time: Long?): String {
        if (time == null || time <= 0) return ""
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        return formatter.format(Date(time))
    }

    /**
     * Same rules as formatTime, with the date only.
     */
    private fun formatDate(time: Long?): String {
        if (time == null || time <= 0) return ""
        val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return formatter.format(Date(time))
    }

    /**
     * Moves the decimal point two places left and drops trailing zeros without switching to
     * exponent notation: 1990.0 gives 19.9, 2000.0 gives 20 and 5.0 gives 0.05. Null gives a dash.
     */
    private fun formatPrice(price: Double?): String {
        if (price == null) return "–"
        val decimal = BigDecimal.valueOf(price).movePointLeft(2)
        return decimal.stripTrailingZeros().toPlainString()
    }

    companion object {
        /**
         * Used both as the request size and, when the server gives no total, as the full-page test
         * for hasMore; internal so the top-level extension functions can read it.
         */
        internal const val PAGE_SIZE = 20
        /**
         * Pager page indexes; they must follow the order of tabTitles.
         */
        private const val TAB_PURCHASE = 0
        private const val TAB_DETAIL = 1

        /**
         * Builds an explicit intent for this screen; no extras are needed since both lists load on
         * start.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, MyPointsActivity::class.java)
        }

    }
}

/**
 * 积分明细分页请求（供拆出的刷新/加载下一页操作使用）：先记下请求页和标记，结果由 myPointsState 返回。
 * replace 表示刷新（第 1 页替换列表），append 表示加载下一页。
 */
internal fun MyPointsActivity.requestDetailPage(
    detailRequestingPageNo: MutableState<Int>,
    detailRefreshing: MutableState<Boolean>,
    detailLoadingMore: MutableState<Boolean>,
    pageNo: Int,
    replace: Boolean,
    append: Boolean,
) {
    // The requested page and flags are stored before fetching so the handler for myPointsState can
    // tell replace from append; replace and append map straight onto the refreshing and
    // loading-more flags.
    detailRequestingPageNo.value = pageNo
    detailRefreshing.value = replace
    detailLoadingMore.value = append
    viewModel.fetchPointsDetails(pageNo, MyPointsActivity.PAGE_SIZE)
}

/**
 * 同 requestDetailPage，结果由 purchaseRecordsState 返回。
 */
internal fun MyPointsActivity.requestPurchasePage(
    purchaseRequestingPageNo: MutableState<Int>,
    purchaseRefreshing: MutableState<Boolean>,
    purchaseLoadingMore: MutableState<Boolean>,
    pageNo: Int,
    replace: Boolean,
    append: Boolean,
) {
    // Same ordering as requestDetailPage: state first, then the fetch whose result arrives through
    // purchaseRecordsState.
    purchaseRequestingPageNo.value = pageNo
    purchaseRefreshing.value = replace
    purchaseLoadingMore.value = append
    viewModel.fetchPurchaseRecords(pageNo, MyPointsActivity.PAGE_SIZE)
}
