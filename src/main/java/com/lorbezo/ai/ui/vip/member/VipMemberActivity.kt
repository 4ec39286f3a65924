/*
 * Shows the membership purchase screen and drives a WeChat payment for the selected card. onCreate
 * reads the requested member type, starts three lifecycle collectors on the view model's flows and
 * asks for the user's VIP info and the product list; the Compose screen reads those same flows and
 * pages through the filtered, ordered cards. Tapping buy calls createOrder; a successful create
 * stores the response on the view model and calls submitOrder; a successful submit hands
 * displayContent to WeChatPay. The payment outcome arrives as a local broadcast, and a success
 * code closes the activity.
 */
package com.lorbezo.ai.ui.vip.member

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.activity.viewModels
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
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
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lorbezo.ai.R
import com.lorbezo.ai.base.BaseComposeActivity
import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.bean.VipInfo
import com.lorbezo.ai.network.UiState
import com.lorbezo.ai.ui.compose.TopGradientBackground
import com.lorbezo.ai.ui.compose.Toolbar
import com.lorbezo.ai.ui.compose.bgColor
import com.lorbezo.ai.ui.compose.rounded10dp
import com.lorbezo.ai.ui.compose.rounded22dp
import com.lorbezo.ai.ui.compose.themePurple
import com.lorbezo.ai.ui.compose.topHalfRounded10dp
import com.lorbezo.ai.ui.compose.white
import com.lorbezo.ai.ui.compose.extensions.clickableNoIndication
import com.lorbezo.ai.ui.vip.point.VipPointActivity
import com.lorbezo.ai.util.Constants
import com.lorbezo.ai.util.IntentUtil
import com.lorbezo.ai.util.LoadingDialog
import com.lorbezo.ai.util.LogUtil
import com.lorbezo.ai.util.WeChatPay
import java.math.BigDecimal
import kotlinx.coroutines.launch

/**
 * 会员充值页：渲染会员商品和支付入口。
 */
class VipMemberActivity : BaseComposeActivity() {

    /**
     * 会员类型与本地封面图的对应关系。
     */
    private data class VipCover(
        val type: VipMemberType,
        val coverRes: Int
    )

    /**
     * TAG labels every log line from this screen; EXTRA_VIP_MEMBER_TYPE is the key shared by
     * createIntent and onCreate.
     */
    companion object {
        private const val TAG = "VipActivity"
        const val EXTRA_VIP_MEMBER_TYPE = "extra_vip_member_type"

        /**
         * Puts VipMemberType.value into the intent, not the enum itself, so onCreate must map the
         * string back with VipMemberType.fromValue.
         */
        fun createIntent(context: Context, vipMemberType: VipMemberType = VipMemberType.BASIC): Intent {
            return Intent(context, VipMemberActivity::class.java).apply {
                putExtra(EXTRA_VIP_MEMBER_TYPE, vipMemberType.value)
            }
        }
    }

    /**
     * Lookup table for getCoverRes; a type with no entry here falls back to the basic cover there.
     */
    private val vipCovers = listOf(
        VipCover(VipMemberType.BASIC, R.mipmap.vip_member_basic),
        VipCover(VipMemberType.ADVANCED, R.mipmap.vip_member_advanced)
    )

    internal val viewModel: VipMemberViewModel by viewModels()
    /**
     * Stays BASIC until onCreate overwrites it from the intent; the pager's LaunchedEffect reads
     * it to choose the first visible card.
     */
    internal var initialVipMemberType: VipMemberType = VipMemberType.BASIC

    /**
     * Kept in a field so that onDestroy can unregister the same instance that initActions
     * registered.
     */
    private val receiver = object : BroadcastReceiver() {
        /**
         * 通过 LocalBroadcast 接收微信支付结果：0 成功，-1 错误，其余视为取消。
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent makes the when subject null, and a missing "result" extra yields -2;
            // both fall through to the cancel branch.
            when (intent?.getIntExtra("result", -2)) {
                0 -> {
                    LogUtil.d(TAG, "支付成功")
                    // Only the success code closes the page; error and cancel just log, leaving
                    // the user on the screen to retry.
                    finish()
                }
                -1 -> {
                    LogUtil.d(TAG, "支付错误")
                }
                else -> {
                    LogUtil.d(TAG, "支付取消")
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The string here is whatever createIntent stored from VipMemberType.value, or null when
        // the activity was started some other way.
        initialVipMemberType = VipMemberType.fromValue(intent?.getStringExtra(EXTRA_VIP_MEMBER_TYPE))
        initActions()
        // Both requests are fired once per onCreate; their results reach the UI only through
        // vipInfoState and vipProductState.
        viewModel.fetchVipInfo()
        viewModel.fetchVipProduct()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in initActions, so no broadcast reaches a destroyed
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
    }

    private fun initActions() {
        // Registered before the collectors start, so it is in place before any order can be
        // created and WeChat opened.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, IntentFilter("wx_pay_result"))
        // 商品、创建订单、提交订单三类状态分别监听。
        lifecycleScope.launch {
            // This collector only logs; the screen itself reads the same state through
            // collectAsState in VipScreen.
            viewModel.vipProductState.collect {
                StateResult(it).apply {
                    byContent {
                        LogUtil.d(TAG, "VipProductResponse：${it.toJson()}")
                    }
                    onError {
                        LogUtil.d(TAG, "VipProductResponse：$it")
                    }
                }.execute()
            }
        }

        lifecycleScope.launch {
            viewModel.createOrderState.collect {
                StateResult(it).apply {
                    onLoading {
                        // The loading dialog opens on the create step and is closed in both the
                        // content and error branches, so it never outlives a result.
                        startPayLoading()
                    }
                    byContent { createOrderResponse ->
                        stopPayLoading()
                        LogUtil.d(TAG, "CreateOrderResponse：$createOrderResponse")
                        // Chains straight into the submit step; the dialog is reopened when
                        // submitOrderState emits its own loading state.
                        jumpToWxForPay(createOrderResponse)
                    }
                    onError {
                        stopPayLoading()
                        // An empty error message closes the dialog without showing a toast.
                        if (it.isNotEmpty()) showErrorToast(it)
                    }
                }.execute()
            }
        }

        lifecycleScope.launch {
            viewModel.submitOrderState.collect {
                StateResult(it).apply {
                    onLoading {
                        startPayLoading()
                    }
                    byContent { submitOrderResponse ->
                        stopPayLoading()
                        LogUtil.d(TAG, "SubmitOrderResponse：submit success")
                        // A null displayContent is passed as an empty string rather than skipping
                        // the call; the outcome comes back later through the broadcast receiver.
                        WeChatPay.pay(this@VipMemberActivity, submitOrderResponse.displayContent.orEmpty())
                    }
                    onError {
                        stopPayLoading()
                        if (it.isNotEmpty()) showErrorToast(it)
                    }
                }.execute()
            }
        }
    }

    override fun setComposeContent() {
        setComposeContent {
            VipScreen()
        }
    }

    @Composable
    private fun VipScreen() {
        val statSys = getStatusBarPadding()
        // The agreement box starts checked, so the buy button is active on first show; tapping the
        // agreement row flips it.
        var isAgree by remember { mutableStateOf(true) }
        val vipProductState = viewModel.vipProductState.collectAsState().value
        val vipInfoState = viewModel.vipInfoState.collectAsState().value
        // 用户权益信息决定是否展示积分入口。
        val isVipUser = remember(vipInfoState) {
            // Any non-success state, such as loading or error, counts as not paid, which hides the
            // points recharge entry in the toolbar.
            when (vipInfoState) {
                is UiState.Success -> isPaidVipUser(vipInfoState.data.data)
                else -> false
            }
        }
        // Keyed on the state object, so filtering and sorting rerun only when a new product state
        // is emitted; until success the list is empty and the pager is not shown.
        val productList = remember(vipProductState) {
            if (vipProductState is UiState.Success<ResultBean<List<VipProductResponse>>>) {
                sortVipProducts(vipProductState.data.data)
            } else {
                emptyList()
            }
        }
        // The page count lambda reads productList.size, so the pager grows from 0 to the real
        // count when products arrive.
        val pagerState = rememberPagerState(initialPage = 0) { productList.size }
        LaunchedEffect(productList) {
            // 只有当商品列表真正返回并拿到了 productType 之后，才根据外部
            // 传入的会员等级完成默认卡片落点定位。
            if (productList.isEmpty()) return@LaunchedEffect

            // indexOfFirst gives -1 when no card matches the requested type; for a list of [BASIC,
            // ADVANCED] and an initial ADVANCED it gives 1.
            val targetIndex = productList.indexOfFirst {
                VipMemberType.fromProductType(it.productType) == initialVipMemberType
            }
            // Index 0 is already the starting page and -1 means no match, so only positive indices
            // scroll; the effect reruns only when productList changes.
            if (targetIndex > 0 && pagerState.currentPage != targetIndex) {
                pagerState.scrollToPage(targetIndex)
            }
        }

        Box(modifier = Modifier.fillMaxSize().background(bgColor)) {
            TopGradientBackground(modifier = Modifier.align(Alignment.TopCenter))
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = statSys),
            ) {
                Toolbar(
                    title = stringResource(R.string.vip_member_recharge),
                    onBackClick = { finish() },
                    rightContent = if (!isVipUser) null else {
                        { ->
                            Text(
                                text = stringResource(R.string.vip_point_recharge),
                                modifier = Modifier
                                    .clickableNoIndication {
                                        startActivity(VipPointActivity.createIntent(this@VipMemberActivity))
                                    },
                                fontSize = 16.sp,
                                color = Color(0xFF111B43),
                            )
                        }
                    },
                )
                // 商品区和支付方式单独占剩余高度并独立滚动，购买区固定在下方。
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState()),
                ) {
                    // The pager and its dots are shown only once at least one card survives
                    // sortVipProducts.
                    if (productList.isNotEmpty()) {
                        HorizontalPager(
                            modifier = Modifier
                                .padding(top = 12.dp)
                                .fillMaxWidth()
                                .wrapContentHeight(),
                            state = pagerState,
                            contentPadding = PaddingValues(horizontal = 42.dp),
                            pageSpacing = 14.dp,
                        ) { pageIndex ->
                            // 卡片缩放用于强调当前选中项。
                            val pageScale by remember(pageIndex) {
                                // derivedStateOf reads currentPage, so a page recomposes only when
                                // its own selected state flips between full size and 0.7 scale.
                                derivedStateOf {
                                    if (pagerState.currentPage == pageIndex) 1f else 0.7f
                                }
                            }
                            // getOrNull guards a page index that could briefly exceed a list that
                            // has just changed, drawing nothing for it.
                            productList.getOrNull(pageIndex)?.let { product ->
                                val coverRes = getCoverRes(product.productType)
                                val borderColor = getMemberBorderColor(product.productType)
                                val cardImageShape = RoundedCornerShape(
                                    topStart = 10.dp,
                                    topEnd = 10.dp,
                                    bottomStart = 0.dp,
                                    bottomEnd = 0.dp
                                )

                                // Scale is applied before background and border, so the shrunken
                                // unselected card keeps its rounded outline at the smaller size.
                                Column(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .scale(pageScale)
                                        .background(Color.White, rounded10dp)
                                        .border(2.dp, borderColor, rounded10dp)
                                ) {
                                    // The fixed aspect ratio sets the cover height from the card
                                    // width; only the top corners are clipped to match the card's
                                    // rounded top.
                                    Image(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .aspectRatio(345f / 152f)
                                            .clip(cardImageShape),
                                        painter = painterResource(coverRes),
                                        contentDescription = null,
                                        colorFilter = null,
                                        contentScale = ContentScale.Fit,
                                    )
                                    Text(
                                        text = product.productName.orEmpty(),
                                        modifier = Modifier
                                            .padding(horizontal = 15.dp, vertical = 10.dp)
                                            .fillMaxWidth(),
                                        fontSize = 15.sp,
                                        color = Color(0xFF13174E),
                                    )
                                    // A null price shows an empty line; otherwise the amount is
                                    // converted from fen by formatPrice and placed into the price
                                    // format string.
                                    Text(
                                        text = product.price?.let { resources.getString(R.string.price, formatPrice(it)) }.orEmpty(),
                                        modifier = Modifier
                                            .padding(horizontal = 15.dp, vertical = 0.dp)
                                            .fillMaxWidth(),
                                        fontSize = 10.sp,
                                        color = Color(0xFF13174E),
                                    )
                                    Text(
                                        text = product.description.orEmpty(),
                                        modifier = Modifier
                                            .padding(horizontal = 15.dp, vertical = 20.dp)
                                            .fillMaxWidth(),
                                        fontSize = 13.sp,
                                        color = Color(0x80000000),
                                    )
                                }
                            }
                        }
                        Row(
                            modifier = Modifier
                                .padding(top = 8.dp)
                                .fillMaxWidth(),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // One dot per card: the selected dot is a 14 by 4 dp pill, the others
                            // are 4 dp circles.
                            productList.forEachIndexed { index, _ ->
                                val selected = index == pagerState.currentPage
                                Box(
                                    modifier = Modifier
                                        .size(if (selected) 14.dp else 4.dp, 4.dp)
                                        .background(
                                            color = if (selected) Color(0xFF8C94A8) else Color(0xFFD9DDE7),
                                            shape = if (selected) rounded22dp else CircleShape,
                                        )
                                )
                                // Spacers go only between dots, so n cards give n minus 1 gaps and
                                // the row stays centered.
                                if (index != productList.lastIndex) {
                                    Box(modifier = Modifier.width(4.dp))
                                }
                            }
                        }
                    }
                    Column(
                        modifier = Modifier
                            .padding(start = 12.dp, top = 16.dp, end = 12.dp)
                            .fillMaxWidth()
                            .wrapContentHeight()
                            .background(white, rounded10dp)
                            .border(
                                width = 1.dp,
                                brush = Brush.verticalGradient(listOf(white, Color(0x5EFFFFFF))),
                                shape = rounded10dp
                            )
                            .padding(start = 24.dp, end = 24.dp, bottom = 9.dp)
                        ,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            modifier = Modifier.padding(top = 16.dp),
                            text = stringResource(R.string.vip_pay_type),
                            style = TextStyle(
                                color = Color(0xFF111B43),
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold,
                            ),
                        )
                        // WeChat is the only payment method shown and it is always drawn as
                        // checked; createOrder receives no payment-method argument.
                        PayType(
                            modifier = Modifier.padding(top = 5.dp),
                            painter = painterResource(R.mipmap.icon_pay_wechat),
                            text = stringResource(R.string.vip_pay_wechat),
                            checked = true
                        )
                    }
                    Text(
                        modifier = Modifier.padding(top = 8.dp).fillMaxWidth(),
                        text = stringResource(R.string.vip_buy_tip),
                        textAlign = TextAlign.Center,
                        style = TextStyle(color = Color(0x401B243E), fontSize = 10.sp),
                    )
                }
                // Sits outside the weighted, scrolling column, so the agreement row and buy button
                // stay pinned at the bottom while the cards scroll.
                Box(
                    modifier = Modifier.fillMaxWidth()
                        .wrapContentHeight(),
                    contentAlignment = Alignment.BottomCenter,
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .wrapContentHeight()
                            .background(
                                color = Color(0xCCFFFFFF),
                                shape = topHalfRounded10dp,
                            )
                    ) {
                        Row(
                            modifier = Modifier
                                .padding(vertical = 15.dp)
                                .fillMaxWidth()
                                .wrapContentHeight()
                                .clickableNoIndication {
                                    // The whole agreement row toggles the flag, including the
                                    // checkbox icon and the text; the link span also opens the
                                    // agreement.
                                    isAgree = !isAgree
                                },
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Image(
                                modifier = Modifier.size(12.dp),
                                painter = painterResource(
                                    if (isAgree) {
                                        R.mipmap.icon_login_slect_down
                                    } else {
                                        R.mipmap.icon_login_slect_nor
                                    }
                                ),
                                contentScale = ContentScale.Fit,
                                contentDescription = null,
                            )
                            // Only the second string is wrapped in the "URL" annotation, so only
                            // that purple span reacts to taps.
                            val termsText = buildAnnotatedString {
                                append(stringResource(R.string.vip_buy_protocol_1))
                                append(" ")
                                pushStringAnnotation(
                                    tag = "URL",
                                    annotation = "",
                                )
                                withStyle(SpanStyle(color = themePurple)) {
                                    append(stringResource(R.string.vip_buy_protocol_2))
                                }
                                pop()
                            }
                            ClickableText(
                                modifier = Modifier.padding(start = 2.dp),
                                text = termsText,
                                style = TextStyle(color = Color(0x8C1B243E), fontSize = 12.sp),
                                onClick = { offset ->
                                    termsText.getStringAnnotations("URL", offset, offset)
                                        .firstOrNull()?.let {
                                            // The annotation value itself is not read; any hit on
                                            // the tagged span opens the fixed agreement address
                                            // from Constants.
                                            IntentUtil.startToWebIntent(this@VipMemberActivity,
                                                Constants.VIP_USER_AGREEMENT_URL)
                                        }
                                },
                            )
                        }

                        Button(
                            onClick = {
                                productList.getOrNull(pagerState.currentPage)?.let { product ->
                                    if (isAgree) {
                                        // A product with a null price or a null packageId returns
                                        // from let, so the tap silently does nothing.
                                        viewModel.createOrder(product.price ?: return@let, product.packageId ?: return@let)
                                    } else {
                                        // Without agreement no order is made; the user only gets
                                        // the vip_tip toast.
                                        statToast(R.string.vip_tip)
                                    }
                                }
                            },
                            modifier = Modifier
                                .padding(horizontal = 40.dp)
                                .padding(bottom = 34.dp)
                                .fillMaxWidth()
                                .height(44.dp),
                            shape = rounded22dp,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (isAgree) {
                                    // The button stays enabled when not agreed; only its color
                                    // fades to half alpha and its label changes, and the click
                                    // then shows the tip.
                                    themePurple
                                } else {
                                    themePurple.copy(alpha = 0.5f)
                                }
                            )
                        ) {
                            // The label switches between the buy text and a hint text, driven by
                            // the same isAgree flag as the color.
                            Text(
                                text = stringResource(if(isAgree) R.string.vip_buy else R.string.vip_buy_hint),
                                fontSize = 18.sp,
                                color = Color.White,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws one payment method row; checked only picks the selected or unselected icon, and
     * tapping the row changes nothing.
     */
    @Composable
    private fun PayType(
        modifier: Modifier = Modifier,
        painter: Painter,
        text: String,
        checked: Boolean = false
    ) {
        Row(
            modifier = modifier
                .fillMaxWidth()
                .height(54.dp)
                .clickableNoIndication { },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                modifier = Modifier.size(24.dp),
                painter = painter,
                contentDescription = null,
                contentScale = ContentScale.Fit,
            )
            Text(
                modifier = Modifier
                    .padding(horizontal = 10.dp)
                    .weight(1f),
                text = text,
                textAlign = TextAlign.Start,
                style = TextStyle(color = Color(0xFF111B43), fontSize = 14.sp),
            )
            Image(
                modifier = Modifier.size(16.dp),
                painter = painterResource(
                    if (checked) {
                        R.mipmap.icon_login_slect_down
                    } else {
                        R.mipmap.icon_login_slect_nor
                    }
                ),
                contentScale = ContentScale.Fit,
                contentDescription = null
            )
        }
    }

    /**
     * 下单和提交订单期间显示加载弹窗。
     */
    private fun startPayLoading() {
        LoadingDialog.show(this, "加载中")
    }

    /**
     * Called in the content and error branches of both order collectors, so every loading state
     * shown by startPayLoading is closed.
     */
    private fun stopPayLoading() {
        LoadingDialog.dismiss()
    }

    /**
     * 以微信 App 渠道提交刚创建的订单；提交结果里带有支付参数，由 submitOrderState 的收集处拉起微信。
     */
    private fun jumpToWxForPay(createOrderResponse: CreateOrderResponse) {
        // submitOrder takes no arguments, so the create response must be stored on the view model
        // before it is called.
        viewModel.createOrderResponse = createOrderResponse
        viewModel.submitOrder()
    }

    private fun showErrorToast(message: String) {
        toast(message)
    }

    private fun statToast(resId: Int) {
        toast(getString(resId))
    }

    /**
     * 价格单位为分，显示为元：19900 显示 "199"，19950 显示 "199.5"。
     */
    private fun formatPrice(priceInFen: Long): String {
        // Moving the point two places turns fen into yuan; for example 5 gives "0.05" and 100
        // gives "1", and toPlainString avoids exponent notation.
        return BigDecimal.valueOf(priceInFen).movePointLeft(2).stripTrailingZeros().toPlainString()
    }

    /**
     * Keeps only the basic and advanced cards and orders them by cardOrder; for example [ADVANCED,
     * other, BASIC] becomes [BASIC, ADVANCED], and the stable sort keeps server order within one
     * type.
     */
    private fun sortVipProducts(products: List<VipProductResponse>): List<VipProductResponse> {
        // 按固定 productType 约束会员卡范围，只保留会员卡商品。
        val cardOrder = listOf(VipMemberType.BASIC.productType, VipMemberType.ADVANCED.productType)
        // 再按 cardOrder 中的顺序排列卡片。
        return products
            .filter { it.productType in cardOrder }
            .sortedBy { cardOrder.indexOf(it.productType) }
    }


    /**
     * A null or unrecognized product type is treated as BASIC, so every card gets a cover image.
     */
    internal fun getCoverRes(productType: String?): Int {
        val memberType = VipMemberType.fromProductType(productType) ?: VipMemberType.BASIC
        return vipCovers.firstOrNull { it.type == memberType }?.coverRes ?: R.mipmap.vip_member_basic
    }

    /**
     * Basic and advanced cards get their own border colors; any other type gets the same color as
     * an unselected indicator dot.
     */
    internal fun getMemberBorderColor(productType: String?): Color {
        return when (VipMemberType.fromProductType(productType)) {
            VipMemberType.BASIC -> Color(0xFFF3CB7D)
            VipMemberType.ADVANCED -> Color(0xFFFE6195)
            else -> Color(0xFFD9DDE7)
        }
    }

    /**
     * A null VipInfo counts as not paid; the current time is read once, so the expiry check uses a
     * single instant.
     */
    private fun isPaidVipUser(vipInfo: VipInfo?): Boolean {
        vipInfo ?: return false
        val now = System.currentTimeMillis()
        // 超级会员有效且为付费类型时以其类型为准，否则使用普通会员类型。
        val superVipExpired = vipInfo.superVip?.expTime ?: 0L
        // The super-membership type wins only when it is a paid type and expTime is later than
        // now; a null expTime becomes 0 and so always fails that check.
        val paidTypeFromSuper = when {
            vipInfo.superVip == null -> null
            isPaidVipType(vipInfo.superVip?.vipType) && superVipExpired > now -> vipInfo.superVip?.vipType
            else -> null
        }
        // When the super membership is absent, expired or unpaid, the plain vipType decides; its
        // expiry is not checked here.
        val effectiveType = paidTypeFromSuper ?: vipInfo.vipType
        return isPaidVipType(effectiveType)
    }

    /**
     * Exact, case-sensitive match against four strings; null or any other value returns false.
     */
    private fun isPaidVipType(vipType: String?): Boolean {
        return vipType == "vip" ||
            vipType == "vip1" ||
            vipType == "vip2" ||
            vipType == "vip3"
    }
}
