/*
 * Shows a member screen with two swipeable tabs, purchase records and member details, and each tab
 * is a paged list with pull-to-refresh. MyMemberScreen keeps separate paging state for each tab.
 * It asks the view model for a page through a local request function, then reacts to each new
 * UiState from purchaseRecordsState or memberDetailsState by either replacing or appending rows.
 * ObserveLoadMore watches each list's scroll position and asks for the next page once the last row
 * is visible. The page composables draw the rows, a footer and an empty state. A request function
 * must record the page number before fetching, because the result handler reads it to choose
 * between replace and append.
 */
package com.lorbezo.ai.ui.vip.mymember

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorbezo.ai.R
import com.lorbezo.ai.base.BaseComposeActivity
import com.lorbezo.ai.network.UiState
import com.lorbezo.ai.ui.component.EmptyPage
import com.lorbezo.ai.ui.compose.Toolbar
import com.lorbezo.ai.ui.compose.bgColor
import com.lorbezo.ai.ui.compose.rounded22dp
import com.lorbezo.ai.ui.compose.rounded8dp
import com.lorbezo.ai.ui.compose.themePurple
import com.lorbezo.ai.ui.compose.white
import kotlinx.coroutines.launch
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/**
 * Hosts the screen and the row, footer and formatting helpers it uses; the paging state lives in
 * composable memory inside MyMemberScreen, not in the activity.
 */
class MyMemberActivity : BaseComposeActivity() {

    /**
     * Internal rather than private so the top-level request helpers at the end of the file can
     * reach the view model through the activity.
     */
    internal val viewModel: MyMemberViewModel by viewModels()

    companion object {
        // Builds a plain explicit intent with no extras; the screen needs no arguments because it
        // loads everything from the view model.
        fun createIntent(context: Context): Intent {
            return Intent(context, MyMemberActivity::class.java)
        }

        // Pager page indices; their order must match the order of tabLabels, since the pager's
        // when block maps page numbers to these values.
        private const val TAB_PURCHASE = 0
        private const val TAB_DETAIL = 1
        // Rows asked for per request, and also the threshold for guessing whether more pages exist
        // when the server omits a total.
        internal const val PAGE_SIZE = 20
    }

    /**
     * Only calls super; all UI setup happens in setComposeContent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Passes MyMemberScreen to the setComposeContent overload that takes a composable lambda.
     */
    override fun setComposeContent() {
        setComposeContent { MyMemberScreen() }
    }

    /**
     * Owns all paging state for both tabs and wires the request functions, result handlers,
     * load-more observers and pager together; each tab's state is a separate but identical set of
     * variables.
     */
    @OptIn(ExperimentalFoundationApi::class, ExperimentalMaterialApi::class)
    @Composable
    private fun MyMemberScreen() {
        // Applied as top padding of the root column so the toolbar is laid out below that offset.
        val statusBarPadding = getStatusBarPadding()
        // Collected with lifecycle awareness, so collection pauses while the activity is below the
        // started state; a new value restarts the LaunchedEffect keyed on it.
        val basket = viewModel.purchaseRecordsState.collectAsStateWithLifecycle().value
        val memberUiState = viewModel.memberDetailsState.collectAsStateWithLifecycle().value
        // Needed because animateScrollToPage suspends and tab clicks happen outside composition.
        val scope = rememberCoroutineScope()
        val tabLabels = listOf(
            stringResource(R.string.my_member_purchase_records),
            stringResource(R.string.my_member_detail_title),
        )
        // The page count comes from tabLabels, so there are two pages.
        val pagerState = rememberPagerState(initialPage = TAB_PURCHASE) { tabLabels.size }

        // 购买记录
        val purchaseListState = rememberLazyListState()
        // Last page that arrived successfully; load-more asks for this plus one, so a failed
        // load-more retries the same page next time.
        var purchaseLoadedPageNo by remember { mutableStateOf(1) }
        // Page currently in flight; the result handler reads it to choose replace (page 1) or
        // append (any other page).
        var purchaseRequestingPageNo by remember { mutableStateOf(1) }
        var purchaseRefreshing by remember { mutableStateOf(false) }
        var purchaseLoadingMore by remember { mutableStateOf(false) }
        var purchaseHasMore by remember { mutableStateOf(true) }
        // Accumulated rows across all loaded pages; it is replaced wholesale because it is
        // immutable state.
        var purchaseList by remember { mutableStateOf<List<MemberPurchaseRecordItem>>(emptyList()) }
        // Stays false until the first success or error, so the empty page is not shown before the
        // first response.
        var purchaseInitialized by remember { mutableStateOf(false) }

        // 明细
        val detailListState = rememberLazyListState()
        var detailLoadedPageNo by remember { mutableStateOf(1) }
        var detailRequestingPageNo by remember { mutableStateOf(1) }
        var detailRefreshing by remember { mutableStateOf(false) }
        var detailLoadingMore by remember { mutableStateOf(false) }
        var detailHasMore by remember { mutableStateOf(true) }
        var detailList by remember { mutableStateOf<List<MemberDetailItem>>(emptyList()) }
        var detailInitialized by remember { mutableStateOf(false) }

        // Sets the flags before calling the view model, so a result that arrives quickly always
        // sees the right requesting page and loading flags.
        fun requestPurchasePage(
            page: Int,
            refresh: Boolean,
            loadMore: Boolean,
        ) {
            // Written before the fetch so the LaunchedEffect on basket can tell whether to replace
            // or append.
            purchaseRequestingPageNo = page
            purchaseRefreshing = refresh
            purchaseLoadingMore = loadMore
            viewModel.fetchPurchaseRecords(page, PAGE_SIZE)
        }

        fun requestDetailPage(
            page: Int,
            refresh: Boolean,
            loadMore: Boolean,
        ) {
            detailRequestingPageNo = page
            detailRefreshing = refresh
            detailLoadingMore = loadMore
            viewModel.fetchMemberDetails(page, PAGE_SIZE)
        }

        // Runs once per composition entry and loads page 1 of both tabs, so the second tab is
        // already filled when the user swipes to it.
        LaunchedEffect(Unit) {
            requestPurchasePage(page = 1, refresh = true, loadMore = false)
            requestDetailPage(page = 1, refresh = true, loadMore = false)
        }

        // Handles each new purchase-records state; Loading is ignored because the request function
        // has already set the loading flags.
        LaunchedEffect(basket) {
            when (basket) {
                is UiState.Loading -> { }
                is UiState.Success -> {
                    // basket.data wraps a page object whose list may be null; a null list is
                    // treated as zero rows.
                    val pageInfo = basket.data.data
                    val rows = pageInfo.list ?: emptyList()
                    // Page 1 replaces the list, which also covers pull-to-refresh; later pages
                    // append. For example, 20 rows plus a page-2 result of 20 gives 40.
                    val merged = if (purchaseRequestingPageNo == 1) {
                        rows
                    } else {
                        purchaseList + rows
                    }
                    purchaseList = merged
                    purchaseLoadedPageNo = purchaseRequestingPageNo
                    // If total is known, more pages exist while fewer rows are held than the total
                    // (for example, 40 held of 45 gives true, 45 of 45 gives false). Without a
                    // total, a full page of 20 rows gives true and a short page of 7 gives false.
                    purchaseHasMore = when (val total = pageInfo.total) {
                        null -> rows.size >= PAGE_SIZE
                        else -> merged.size < total
                    }
                    // Both flags are cleared together, and this lets ObserveLoadMore fire again.
                    purchaseRefreshing = false
                    purchaseLoadingMore = false
                    purchaseInitialized = true
                }
                is UiState.Error -> {
                    purchaseRefreshing = false
                    purchaseLoadingMore = false
                    purchaseInitialized = true
                    toast(basket.message)
                }
            }
        }

        // Same merge, hasMore and error rules as the purchase handler, applied to the detail tab's
        // state.
        LaunchedEffect(memberUiState) {
            when (memberUiState) {
                is UiState.Loading -> { }
                is UiState.Success -> {
                    val pageInfo = memberUiState.data.data
                    val rows = pageInfo.list ?: emptyList()
                    val merged = if (detailRequestingPageNo == 1) {
                        rows
                    } else {
                        detailList + rows
                    }
                    detailList = merged
                    detailLoadedPageNo = detailRequestingPageNo
                    detailHasMore = when (val total = pageInfo.total) {
                        null -> rows.size >= PAGE_SIZE
                        else -> merged.size < total
                    }
                    detailRefreshing = false
                    detailLoadingMore = false
                    detailInitialized = true
                }
                is UiState.Error -> {
                    detailRefreshing = false
                    detailLoadingMore = false
                    detailInitialized = true
                    toast(memberUiState.message)
                }
            }
        }

        // Each tab has its own observer, and both stay active whichever page is visible, since
        // each watches only its own list state.
        ObserveLoadMore(
            listState = purchaseListState,
            listSize = purchaseList.size,
            hasMore = purchaseHasMore,
            isRefreshing = purchaseRefreshing,
            isLoadingMore = purchaseLoadingMore,
            onLoadMore = {
                requestPurchasePage(purchaseLoadedPageNo + 1, refresh = false, loadMore = true)
            },
        )

        ObserveLoadMore(
            listState = detailListState,
            listSize = detailList.size,
            hasMore = detailHasMore,
            isRefreshing = detailRefreshing,
            isLoadingMore = detailLoadingMore,
            onLoadMore = {
                requestDetailPage(detailLoadedPageNo + 1, refresh = false, loadMore = true)
            },
        )

        // The column stacks toolbar, tab bar and pager, and the pager takes all remaining height
        // through weight.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(bgColor)
                .padding(top = statusBarPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Toolbar(
                title = stringResource(R.string.my_member_title),
                onBackClick = { finish() },
            )

            // Tab clicks only scroll the pager; the highlighted tab follows
            // pagerState.currentPage, so swiping and clicking stay in sync.
            val onTabSelect: (Int) -> Unit = { idx ->
                scope.launch { pagerState.animateScrollToPage(idx) }
            }

            MemberTabBar(
                tabs = tabLabels,
                pagerState = pagerState,
                onTabClick = onTabSelect,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            )

            HorizontalPager(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                state = pagerState,
            ) { page ->
                when (page) {
                    // isEmpty needs both initialized and an empty list, so the empty page appears
                    // only after a response leaves no rows.
                    TAB_PURCHASE -> PurchaseRecordsPage(
                        list = purchaseList,
                        listState = purchaseListState,
                        isRefreshing = purchaseRefreshing,
                        isLoadingMore = purchaseLoadingMore,
                        hasMore = purchaseHasMore,
                        isEmpty = purchaseInitialized && purchaseList.isEmpty(),
                        onRefresh = {
                            if (!purchaseRefreshing && !purchaseLoadingMore) {
                                // Reset before the page-1 request so the footer and load-more
                                // observer act as if more pages exist until the result says
                                // otherwise; the guard above drops pulls while any request for
                                // this tab is in flight.
                                purchaseHasMore = true
                                requestPurchasePage(page = 1, refresh = true, loadMore = false)
                            }
                        },
                    )
                    // Same wiring as the purchase tab, bound to the detail state and
                    // MemberDetailsPage.
                    TAB_DETAIL -> MemberDetailsPage(
                        list = detailList,
                        listState = detailListState,
                        isRefreshing = detailRefreshing,
                        isLoadingMore = detailLoadingMore,
                        hasMore = detailHasMore,
                        isEmpty = detailInitialized && detailList.isEmpty(),
                        onRefresh = {
                            if (!detailRefreshing && !detailLoadingMore) {
                                detailHasMore = true
                                requestDetailPage(page = 1, refresh = true, loadMore = false)
                            }
                        },
                    )
                }
            }
        }
    }

    /** 列表滑到末尾时触发加载更多 */
    @Composable
    private fun ObserveLoadMore(
        listState: LazyListState,
        listSize: Int,
        hasMore: Boolean,
        isRefreshing: Boolean,
        isLoadingMore: Boolean,
        onLoadMore: () -> Unit,
    ) {
        // The keys restart the collector whenever hasMore, the refreshing flag or the size changes,
        // because the lambda below captures these values at launch. The loading-more flag is read
        // through an updated state instead, so its clearing alone does not restart the collector.
        // A restarted snapshotFlow emits the current index
        // at once. So if the list is still short enough to show its last row, the next page is
        // requested as soon as the previous one lands. This repeats until the screen fills or
        // hasMore turns false.
        val currentLoadingMore by rememberUpdatedState(isLoadingMore)
        LaunchedEffect(listState, listSize, hasMore, isRefreshing) {
            // The LazyColumn has one footer item after the rows, so the footer's index equals
            // listSize. With 20 rows the condition fires once index 19 or the footer is visible.
            // An empty layout maps to 0, and the listSize > 0 check keeps that from triggering.
            snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
                .collect { lastVisibleIndex ->
                    if (hasMore && !isRefreshing && !currentLoadingMore && listSize > 0 &&
                        lastVisibleIndex >= listSize - 1
                    ) {
                        onLoadMore()
                    }
                }
        }
    }

    /**
     * Draws a segmented control that splits its inner width evenly among the tabs; it keeps no
     * state and reads the selection from the pager.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    private fun MemberTabBar(
        tabs: List<String>,
        pagerState: PagerState,
        onTabClick: (Int) -> Unit,
        modifier: Modifier = Modifier,
    ) {
        BoxWithConstraints(
            modifier = modifier
                .fillMaxWidth()
                .height(44.dp)
                .background(Color(0xFFEDEFF3), rounded22dp)
                .padding(4.dp),
        ) {
            // maxWidth is measured inside the 4dp padding, so tabs fill the inner width; for
            // example, 343dp of inner width gives two 171.5dp tabs.
            val tabWidth = maxWidth / tabs.size
            Row(modifier = Modifier.fillMaxSize()) {
                tabs.forEachIndexed { index, title ->
                    val selected = pagerState.currentPage == index
                    // The clip is applied before the background and the click area, so both the
                    // white highlight and the ripple take the rounded shape.
                    Box(
                        modifier = Modifier
                            .width(tabWidth)
                            .fillMaxHeight()
                            .clip(rounded22dp)
                            .background(if (selected) white else Color.Transparent)
                            .clickable { onTabClick(index) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = title,
                            style = TextStyle(
                                color = if (selected) themePurple else Color(0xFF111B43),
                                fontSize = 14.sp,
                            ),
                        )
                    }
                }
            }
        }
    }

    /**
     * Stateless page; the caller owns the list and flags and decides isEmpty. Pull-to-refresh
     * works in both the empty and the list branch, because the modifier sits on the outer box.
     */
    @OptIn(ExperimentalMaterialApi::class)
    @Composable
    private fun PurchaseRecordsPage(
        list: List<MemberPurchaseRecordItem>,
        listState: LazyListState,
        isRefreshing: Boolean,
        isLoadingMore: Boolean,
        hasMore: Boolean,
        isEmpty: Boolean,
        onRefresh: () -> Unit,
    ) {
        // The indicator follows isRefreshing from the caller, so it stays visible until the result
        // handler clears the flag.
        val refreshState = rememberPullRefreshState(
            refreshing = isRefreshing,
            onRefresh = onRefresh,
        )

        Box(
            modifier = Modifier
                .fillMaxSize()
                .pullRefresh(refreshState),
            contentAlignment = Alignment.TopStart,
        ) {
            if (isEmpty) {
                EmptyPage(
                    modifier = Modifier.fillMaxSize(),
                    text = stringResource(R.string.my_member_empty),
                )
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                ) {
                    // One row per record, followed by a single footer item; ObserveLoadMore's
                    // index check depends on that footer being last.
                    items(list) { item -> PurchaseRecordItemCard(item) }
                    item { ListFooter(isLoadingMore = isLoadingMore, hasMore = hasMore) }
                }
            }

            // Drawn after the content so it overlays the top of the list or the empty page.
            PullRefreshIndicator(
                refreshing = isRefreshing,
                state = refreshState,
                modifier = Modifier.align(Alignment.TopCenter),
                contentColor = themePurple,
            )
        }
    }

    /**
     * Mirrors PurchaseRecordsPage but renders detail rows; both share the footer and empty-page
     * layout.
     */
    @OptIn(ExperimentalMaterialApi::class)
    @Composable
    private fun MemberDetailsPage(
        list: List<MemberDetailItem>,
        listState: LazyListState,
        isRefreshing: Boolean,
        isLoadingMore: Boolean,
        hasMore: Boolean,
        isEmpty: Boolean,
        onRefresh: () -> Unit,
    ) {
        val refreshState = rememberPullRefreshState(
            refreshing = isRefreshing,
            onRefresh = onRefresh,
        )

        Box(
            modifier = Modifier
                .fillMaxSize()
                .pullRefresh(refreshState),
            contentAlignment = Alignment.TopStart,
        ) {
            if (isEmpty) {
                EmptyPage(
                    modifier = Modifier.fillMaxSize(),
                    text = stringResource(R.string.my_member_empty),
                )
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                ) {
                    items(list) { item -> MemberDetailItemCard(item) }
                    item { ListFooter(isLoadingMore = isLoadingMore, hasMore = hasMore) }
                }
            }

            PullRefreshIndicator(
                refreshing = isRefreshing,
                state = refreshState,
                modifier = Modifier.align(Alignment.TopCenter),
                contentColor = themePurple,
            )
        }
    }

    /**
     * Shows loading text while a load-more is running, end-of-list text once hasMore is false, and
     * nothing otherwise.
     */
    @Composable
    fun ListFooter(isLoadingMore: Boolean, hasMore: Boolean) {
        // Loading takes priority, so the footer shows loading text even when hasMore is already
        // false; the else branch returns before any Text is emitted.
        val text = when {
            isLoadingMore -> "加载中..."
            !hasMore -> "没有更多了"
            else -> return
        }
        Text(
            text = text,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 12.dp),
            textAlign = TextAlign.Center,
            style = TextStyle(color = Color(0x8C1B243E), fontSize = 12.sp),
        )
    }

    /** 购买记录卡片 */
    @Composable
    fun PurchaseRecordItemCard(item: MemberPurchaseRecordItem) {
        // Colors for the title and count text; expired records use muted colors instead of the
        // normal dark one.
        val dimNormal = if (item.isExpired) Color(0x73111B43) else Color(0xFF111B43)
        // Despite its name, this is the accent color for active records and a grey for expired
        // ones; it is used for the price amount and the remaining count.
        val dimExpired = if (item.isExpired) Color(0xFF9CA3B0) else themePurple
        val timeColor = Color(0x73111B43)

        // The box lets the expired tag overlay the card's top-left corner on top of the column
        // content.
        Box(
            modifier = Modifier
                .padding(start = 12.dp, end = 12.dp, bottom = 12.dp)
                .fillMaxWidth()
                .clip(rounded8dp)
                .background(white, rounded8dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = item.rewardName ?: "",
                        style = TextStyle(
                            color = dimNormal,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                        ),
                        modifier = Modifier
                            .weight(1f)
                            .padding(end = 8.dp),
                    )

                    // The price block is left out entirely when price is null, so the title then
                    // takes the full row width.
                    if (item.price != null) {
                        val priceLabel = "实付 "
                        // The stored value is divided by 100, for example 1990.0 becomes "19.9"
                        // and 2000.0 becomes "20".
                        val priceStr = formatPrice(item.price)
                        Text(
                            text = buildAnnotatedString {
                                withStyle(
                                    SpanStyle(
                                        color = if (item.isExpired) Color(0xFF9CA3B0) else Color(0xFF000000),
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.Normal,
                                    ),
                                ) { append(priceLabel) }
                                withStyle(
                                    SpanStyle(
                                        color = dimExpired,
                                        fontSize = 20.sp,
                                        fontWeight = FontWeight.Medium,
                                    ),
                                ) { append("¥ $priceStr") }
                            },
                        )
                    }
                }

                Text(
                    text = buildAnnotatedString {
                        withStyle(SpanStyle(color = dimNormal)) {
                            // Null totals and remaining counts are shown as 0 rather than hidden.
                            append("到账${item.totalTimes ?: 0}条合成条数 | 剩余")
                        }
                        withStyle(SpanStyle(color = dimExpired)) {
                            append("${item.remainingTimes ?: 0}条")
                        }
                    },
                    style = TextStyle(fontSize = 14.sp),
                    modifier = Modifier.padding(top = 8.dp),
                )

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Null or non-positive times format to an empty string, so the label renders
                    // with no date after it.
                    Text(
                        text = stringResource(
                            R.string.my_member_recharge_time,
                            formatDate(item.createTime)
                        ),
                        style = TextStyle(color = timeColor, fontSize = 12.sp),
                    )
                    Text(
                        text = stringResource(
                            R.string.my_member_expire_time,
                            formatDate(item.endTime)
                        ),
                        style = TextStyle(color = timeColor, fontSize = 12.sp),
                    )
                }
            }

            // Drawn last, so the tag image sits above the card text.
            if (item.isExpired) {
                Image(
                    painter = painterResource(id = R.mipmap.icon_my_points_have_expired_tag),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .size(48.dp),
                    contentScale = ContentScale.Fit,
                )
            }
        }
    }

    /** 明细卡片：左侧备注与时间，右侧增减次数 */
    @Composable
    fun MemberDetailItemCard(item: MemberDetailItem) {
        // Only operateType 1 counts as a gain; any other value, including null, is shown as a
        // deduction.
        val isEarn = (item.operateType == 1)
        // The sign comes from operateType, not from times, so times -5 with type 2 shows "-5", and
        // times 5 with type 1 shows "+5".
        val displayNum: Int = abs(item.times ?: 0)
        // Empty when createTime is null or not positive; the time line is then omitted.
        val timeText = formatTime(item.createTime)
        Row(
            modifier = Modifier
                .padding(start = 12.dp, end = 12.dp, bottom = 12.dp)
                .fillMaxWidth()
                .background(white, rounded8dp)
                .padding(horizontal = 12.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = item.remark ?: "",
                    style = TextStyle(color = Color(0xFF111B43), fontSize = 16.sp, fontWeight = FontWeight.Bold),
                )
                if (timeText.isNotEmpty()) {
                    Text(
                        text = timeText,
                        modifier = Modifier.padding(top = 4.dp),
                        style = TextStyle(color = Color(0xFF9CA3B0), fontSize = 14.sp),
                    )
                }
            }
            // The count stays at its natural width on the right, while the weighted column takes
            // the remaining space.
            Text(
                text = (if (isEarn) "+" else "-") + displayNum.toString(),
                style = TextStyle(
                    color = if (isEarn) themePurple else Color(0xFF111B43),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                ),
                textAlign = TextAlign.End,
            )
        }
    }

    /**
     * Treats the value as epoch milliseconds and formats it in the device's default time zone and
     * locale; values that are null, zero or negative give an empty string.
     */
    private fun formatTime(timeStamp: Long?): String {
        return if (timeStamp != null && timeStamp > 0) {
            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                .format(Date(timeStamp))
        } else ""
    }

    /**
     * Same rules as formatTime, but with the date only.
     */
    private fun formatDate(timeStamp: Long?): String {
        return if (timeStamp != null && timeStamp > 0) {
            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                .format(Date(timeStamp))
        } else ""
    }

    /**
     * Returns a dash for null; otherwise it shifts the decimal point two places to the left.
     */
    private fun formatPrice(price: Double?): String {
        if (price == null) return "–"
        // valueOf goes through the double's string form, so 1990.0 gives 19.90 and then "19.9"
        // after stripping. toPlainString keeps "20" from being written in exponent form as 2E+1.
        return BigDecimal.valueOf(price).movePointLeft(2).stripTrailingZeros().toPlainString()
    }
}

/**
 * 列表分页请求（供拆出的刷新/加载更多操作使用）：先记下请求页和刷新、加载更多标记，结果由
 * memberDetailsState 返回。
 */
internal fun requestDetailPage(
    activity: MyMemberActivity,
    requestingPageNo: MutableState<Int>,
    refreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    pageNo: Int,
    reset: Boolean,
    loadMore: Boolean,
) {
    // Same order as the local request function: the state holders are written first, then the
    // fetch starts, so the memberDetailsState handler reads the requested page.
    requestingPageNo.value = pageNo
    refreshing.value = reset
    loadingMore.value = loadMore
    activity.viewModel.fetchMemberDetails(pageNo, MyMemberActivity.PAGE_SIZE)
}

/**
 * 同 requestDetailPage，结果由 purchaseRecordsState 返回。
 */
internal fun requestPurchasePage(
    activity: MyMemberActivity,
    requestingPageNo: MutableState<Int>,
    refreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    pageNo: Int,
    reset: Boolean,
    loadMore: Boolean,
) {
    // Writes the purchase-tab state holders before fetching, so the purchaseRecordsState handler
    // can choose replace or append.
    requestingPageNo.value = pageNo
    refreshing.value = reset
    loadingMore.value = loadMore
    activity.viewModel.fetchPurchaseRecords(pageNo, MyMemberActivity.PAGE_SIZE)
}
