/*
 * Sells point packages paid through the WeChat SDK. On creation it registers a local broadcast
 * receiver for pay results, starts collectors on the view model's product, order-creation and
 * order-submission state flows, and then requests the product list. The Compose screen keeps only
 * products at supported prices, lets the user pick one and agree to the terms, and calls
 * createOrder. A successful order triggers submitOrder, and a successful submit carries the pay
 * parameters that are sent to WeChat. The outcome comes back as a "wx_pay_result" broadcast, and a
 * result of 0 closes the activity.
 */
package com.lorbezo.ai.ui.vip.point

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.activity.viewModels
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import com.lorbezo.ai.BuildConfig
import com.lorbezo.ai.R
import com.lorbezo.ai.base.BaseComposeActivity
import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.network.UiState
import com.lorbezo.ai.ui.compose.Toolbar
import com.lorbezo.ai.ui.compose.TopGradientBackground
import com.lorbezo.ai.ui.compose.bgColor
import com.lorbezo.ai.ui.compose.rounded22dp
import com.lorbezo.ai.ui.compose.rounded8dp
import com.lorbezo.ai.ui.compose.rounded10dp
import com.lorbezo.ai.ui.compose.topHalfRounded10dp
import com.lorbezo.ai.ui.compose.themePurple
import com.lorbezo.ai.ui.compose.white
import com.lorbezo.ai.ui.compose.extensions.clickableNoIndication
import com.lorbezo.ai.util.LogUtil
import com.lorbezo.ai.util.ToastUtil
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.math.BigDecimal
import kotlinx.coroutines.launch

/**
 * This activity is used to buy vip point.
 */
class VipPointActivity : BaseComposeActivity() {

    companion object {
        /**
         * Tag used for every log line written by this activity.
         */
        private const val TAG = "VipPointActivity"

        /**
         * Only packages whose price is in this set are shown. Prices are in fen, since
         * formatPriceInYuan divides by 100, so 19900 displays as 199. PointPackageCard has card
         * artwork for exactly these two values. A price added here without a matching branch there
         * falls back to the drawn card.
         */
        private val SUPPORTED_PRICES: Set<Long> = setOf(
            19900L,
            49900L,
        )

        /**
         * Create an intent to start the activity.
         */
        fun createIntent(context: Context): Intent {
            // No flags or extras are set, so the caller decides how the activity is started.
            return Intent(context, VipPointActivity::class.java)
        }
    }

    /**
     * The view model is scoped to this activity by viewModels(). initActions reads its state flows
     * and the screen also reads them through collectAsState.
     */
    internal val viewModel: VipPointViewModel by viewModels()

    /**
     * Holds the single dialog shown while an order is being submitted. It is null whenever no
     * dialog is showing.
     */
    private var loadingDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The receiver and collectors are set up first, and then the product list is requested.
        // The product result reaches both the error collector in initActions and the screen
        // through collectAsState.
        initActions()
        viewModel.fetchVipProduct()
    }

    /**
     * Receives the pay outcome broadcast on the "wx_pay_result" action. A missing "result" extra
     * defaults to -2.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // 0 closes the screen and -1 is only logged. Any other code, including the -2 default
            // or a null intent, falls into the else branch and is logged as a cancel. In every
            // case except 0 the activity stays open, so the user can pay again.
            when (intent?.getIntExtra("result", -2)) {
                0 -> {
                    LogUtil.d(TAG, "支付成功")
                    // Finishing leads to onDestroy, which dismisses the dialog and unregisters
                    // this receiver.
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

    override fun onDestroy() {
        // The loading dialog is dismissed while the activity window still exists, so a dialog left
        // open at destruction is not leaked.
        hideLoadingDialog()
        super.onDestroy()
        // Matches the single registration made in initActions for this instance.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
    }

    private fun initActions() {
        // A LocalBroadcastManager only delivers broadcasts sent inside this app process, so the
        // receiver hears only in-process "wx_pay_result" intents.
        val manager = LocalBroadcastManager.getInstance(this)
        // 注册廣播接收器
        manager.registerReceiver(receiver, IntentFilter("wx_pay_result"))

        // Each collector runs in lifecycleScope and is cancelled when the activity is destroyed.
        // They are not paused while the activity is stopped.
        lifecycleScope.launch {
            // Only errors are handled here. The package list itself is built in VipPointScreen
            // from the same flow.
            viewModel.vipProductState.collect {
                when (it) {
                    is UiState.Loading -> {
                        // 可在这里显示加载状态
                    }

                    is UiState.Success -> {
                        // Nothing todo
                    }

                    is UiState.Error -> {
                        // 处理错误，也可以在这里显示错误信息
                        ToastUtil.showShortMessage(this@VipPointActivity, it.message)
                    }
                }
            }
        }

        lifecycleScope.launch {
            viewModel.createOrderState.collect {
                when (it) {
                    is UiState.Loading -> {
                        // 可在这里显示加载状态
                    }

                    is UiState.Success -> {
                        // 订单创建后立即以微信 App 渠道提交，提交结果里带有支付参数
                        viewModel.createOrderResponse = it.data.data
                        // The response is stored on the view model before submitOrder is called,
                        // which keeps the two steps in this order. The result of this call then
                        // arrives through submitOrderState below.
                        viewModel.submitOrder()
                    }

                    is UiState.Error -> {
                        // 处理错误，也可以在这里显示错误信息；空信息是尚未下单时的初始状态
                        if (it.message.isNotEmpty()) ToastUtil.showShortMessage(this@VipPointActivity, it.message)
                    }
                }
            }
        }

        lifecycleScope.launch {
            // Drives the loading dialog and the hand-off to WeChat for the submitted order.
            viewModel.submitOrderState.collect {
                when (it) {
                    is UiState.Loading -> {
                        // The dialog is shown as not cancelable, so the back key cannot dismiss it
                        // mid-submit. showLoadingDialog returns early when a dialog is already
                        // showing, so repeated Loading states do not stack dialogs.
                        showLoadingDialog(false)
                    }

                    is UiState.Success -> {
                        hideLoadingDialog()
                        // If the response has no data or toPayIInfo yields null, a failure toast
                        // is shown. return@collect then ends handling of this emission only, and
                        // the collector keeps running.
                        val payInfo = it.data.data?.toPayIInfo() ?: run {
                            ToastUtil.showShortMessage(this@VipPointActivity, "支付失败")
                            return@collect
                        }
                        // A fresh API object is created for each payment and registered with the
                        // build's app id before any request is sent.
                        val wxAPI = WXAPIFactory.createWXAPI(
                            this@VipPointActivity,
                            BuildConfig.WE_CHAT_APP_ID
                        ).apply {
                            registerApp(BuildConfig.WE_CHAT_APP_ID)
                        }
                        // A false return means the request was not handed to WeChat. When it is
                        // handed over, the real pay outcome arrives later through the broadcast
                        // receiver.
                        val success = wxAPI.sendReq(PayReq().apply {
                            // Each pay parameter is copied field for field from payInfo into the
                            // request.
                            appId = payInfo.appId
                            partnerId = payInfo.partnerId
                            prepayId = payInfo.prepayId
                            packageValue = payInfo.packageValue
                            nonceStr = payInfo.nonceStr
                            timeStamp = payInfo.timeStamp
                            sign = payInfo.sign
                        })
                        if (!success) {
                            ToastUtil.showShortMessage(this@VipPointActivity, "支付失败")
                        }
                    }

                    is UiState.Error -> {
                        // The dialog is hidden on both success and error, so it never outlives the
                        // submit step.
                        hideLoadingDialog()
                        // 处理错误，也可以在这里显示错误信息；空信息是尚未提交时的初始状态
                        if (it.message.isNotEmpty()) ToastUtil.showShortMessage(this@VipPointActivity, it.message)
                    }
                }
            }
        }
    }

    override fun setComposeContent() {
        setComposeContent {
            // Installs VipPointScreen as the activity's Compose content.
            VipPointScreen()
        }
    }

    @Composable
    private fun VipPointScreen() {
        // The status bar height pads the column, so the toolbar sits below the status bar while
        // the gradient background is drawn behind it.
        val statusBarPadding = getStatusBarPadding()

        // The agreement box starts checked. remember keeps the state across recompositions but not
        // across activity recreation.
        val agreedServiceAgreement = remember { mutableStateOf(true) }
        // Any change to the product state recomposes the screen and rebuilds pointPackages.
        val vipProductState by viewModel.vipProductState.collectAsState()

        /** 已选中的积分package Index。 */
        val pointPackageIndex = remember { mutableStateOf(0) }

        // Keyed on vipProductState, so the list is rebuilt only when that state changes. For
        // example, products priced 49900, 9900 and 19900 become two packages ordered 19900 then
        // 49900, and 9900 is dropped with a warning.
        val pointPackages = remember(vipProductState) {
            if (vipProductState is UiState.Success<ResultBean<List<VipPointProductResponse>>>) {
                (vipProductState as UiState.Success<ResultBean<List<VipPointProductResponse>>>).data.data.filter { pkg ->
                    val isSupported = pkg.price != null && SUPPORTED_PRICES.contains(pkg.price)
                    // Each dropped product is logged with its price, id and point count.
                    if (!isSupported) {
                        LogUtil.w(
                            TAG,
                            "忽略不支持的积分档位：price=${pkg.price}, packageId=${pkg.packageId}, pointNum=${pkg.pointNum}"
                        )
                    }
                    isSupported
                }.sortedBy { it.price }.map { pkg ->
                    val pointText = when {
                        // Label choice works like this: pointNum 10000 gives "10000积分". A null or
                        // non-positive pointNum falls back to a non-blank productName, and
                        // otherwise a generic label is used.
                        pkg.pointNum != null && pkg.pointNum > 0 -> "${pkg.pointNum}积分"
                        !pkg.productName.isNullOrBlank() -> pkg.productName
                        else -> "积分包"
                    }
                    val details = buildList {
                        // Duration lines exist only for four point counts. Any other count adds
                        // productName as a detail when it is not blank. The two fixed lines below
                        // are always appended, so pointNum 18000 yields three details.
                        when (pkg.pointNum) {
                            10000 -> add("最多可生成33分钟数字人视频")
                            18000 -> add("最多可生成60分钟数字人视频")
                            30000 -> add("最多可生成100分钟数字人视频")
                            36000 -> add("最多可生成120分钟数字人视频")
                            else -> if (!pkg.productName.isNullOrBlank()) add(pkg.productName)
                        }
                        add("优先扣会员服务中提供的积分")
                        add("积分有效期为一年")
                    }
                    // price and packageId stay nullable here. The buy button refuses to order when
                    // either one is null.
                    PointPackage(
                        packageId = pkg.packageId,
                        pointsText = pointText,
                        price = pkg.price,
                        details = details
                    )
                }
            } else {
                // Loading and Error states give an empty list. Nothing can then be selected, and
                // the button does nothing.
                emptyList()
            }
        }

        // After the list shrinks, a stale index is reset. For example, index 1 with a single
        // package becomes 0. With an empty list the index is 0, and the button's getOrNull returns
        // null.
        LaunchedEffect(pointPackages) {
            // 档位列表变化后，选中项越界时回到第一个
            if (pointPackageIndex.value !in pointPackages.indices) {
                pointPackageIndex.value = 0
            }
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(bgColor)
        ) {
            // Drawn first inside the Box, so the column below paints over the gradient.
            TopGradientBackground(
                modifier = Modifier.align(Alignment.TopCenter)
            )
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = statusBarPadding)
            ) {
                // 工具栏
                Toolbar(
                    title = stringResource(R.string.vip_point_recharge_title),
                    onBackClick = { finish() },
                )

                // Package cards are laid out with 12dp between them. Tapping one updates
                // pointPackageIndex, which recomposes the checked state of every card.
                LazyColumn(
                    modifier = Modifier
                        .padding(top = 12.dp, start = 12.dp, end = 12.dp)
                        .fillMaxWidth()
                        .wrapContentHeight(),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // checked is derived by comparing indices, so exactly one card is checked
                    // whenever the list is not empty.
                    itemsIndexed(pointPackages) { index, pointPackage ->
                        PointPackageCard(
                            pkg = pointPackage,
                            checked = pointPackageIndex.value == index,
                            onCheckedChange = { pointPackageIndex.value = index }
                        )
                    }
                }

                // weight(1f) gives this column all the height left below the list. The Spacer
                // inside it pushes the agreement row and the button to the bottom.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                ) {
                    Column(
                        modifier = Modifier
                            .padding(top = 16.dp, start = 12.dp, end = 12.dp)
                            .fillMaxWidth()
                            .wrapContentHeight()
                            .background(white, rounded10dp)
                            .padding(start = 24.dp, end = 24.dp, bottom = 9.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            modifier = Modifier.padding(top = 16.dp),
                            text = stringResource(R.string.vip_pay_type),
                            style = TextStyle(
                                color = Color(0xFF111B43),
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        )
                        // WeChat is the only pay type offered and is always shown as checked.
                        PayType(
                            modifier = Modifier.padding(top = 5.dp),
                            painter = painterResource(R.mipmap.icon_pay_wechat),
                            text = stringResource(R.string.vip_pay_wechat),
                            checked = true,
                        )
                    }

                    // Takes up the free space between the pay-type section and the bottom bar.
                    Spacer(Modifier.weight(1f).fillMaxWidth())

                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .wrapContentHeight()
                            .background(
                                Color(0xCCFFFFFF),
                                shape = topHalfRounded10dp
                            )
                    ) {
                        // Tapping anywhere on this row, not just the icon, toggles the agreement
                        // state.
                        Row(
                            modifier = Modifier
                                .padding(vertical = 15.dp)
                                .fillMaxWidth()
                                .wrapContentHeight()
                                .clickableNoIndication {
                                    agreedServiceAgreement.value =
                                        !agreedServiceAgreement.value
                                },
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center,
                        ) {
                            // Uses the same checked and unchecked icons as PayType.
                            Image(
                                modifier = Modifier.size(12.dp),
                                painter = painterResource(if (agreedServiceAgreement.value) R.mipmap.icon_login_slect_down else R.mipmap.icon_login_slect_nor),
                                contentDescription = null,
                                contentScale = ContentScale.Fit
                            )
                            // The first part of the text is plain. The second part is colored and
                            // wrapped in a "URL" string annotation, so a click handler can look
                            // the annotation up by character offset.
                            val annotatedString = buildAnnotatedString {

                                append(stringResource(R.string.vip_point_buy_protocol_1))
                                append(" ")

                                pushStringAnnotation(tag = "URL", annotation = "")
                                withStyle(
                                    style = SpanStyle(
                                        color = themePurple // 自定义颜色
                                    )
                                ) {
                                    append(stringResource(R.string.vip_point_buy_protocol_2))
                                }
                                // Closes the annotation opened by pushStringAnnotation, so only
                                // the second text part carries the tag.
                                pop()

                            }

                            // Click handling is delegated to AgreementLinkClick, which gets the
                            // built string and this activity.
                            ClickableText(
                                modifier = Modifier.padding(start = 2.dp),
                                text = annotatedString,
                                style = TextStyle(
                                    color = Color(0x8C1B243E),
                                    fontSize = 12.sp,
                                ),
                                onClick = AgreementLinkClick(annotatedString, this@VipPointActivity)
                            )
                        }

                        // The button is never disabled. When the terms are not agreed, only its
                        // colors fade and its click does nothing.
                        Button(
                            modifier = Modifier
                                .padding(horizontal = 40.dp)
                                .padding(bottom = 34.dp)
                                .fillMaxWidth()
                                .height(44.dp),
                            onClick = {
                                val pointPackage = pointPackages.getOrNull(pointPackageIndex.value)
                                if (agreedServiceAgreement.value && pointPackage != null) {
                                    // Starts the order chain through createOrderState. A null
                                    // price or packageId returns from the click lambda without
                                    // ordering.
                                    viewModel.createOrder(pointPackage.price ?: return@Button, pointPackage.packageId ?: return@Button)
                                }
                            },
                            shape = rounded22dp,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (agreedServiceAgreement.value) {
                                    // Full theme color when the terms are agreed.
                                    themePurple
                                } else {
                                    // Half alpha shows that the button will ignore clicks until
                                    // the terms are agreed.
                                    themePurple.copy(alpha = 0.5f)
                                }
                            )
                        ) {
                            Text(
                                text = stringResource(R.string.vip_point_recharge_title),
                                color = if (agreedServiceAgreement.value) {
                                    Color.White
                                } else {
                                    Color.White.copy(alpha = 0.5f)
                                }
                            )
                        }
                    }
                }
            }
        }
    }


    // 每个积分档位的UI
    @Composable
    internal fun PointPackageCard(
        pkg: PointPackage,
        checked: Boolean,
        onCheckedChange: () -> Unit,
    ) {
        // Prices 19900 and 49900 map to checked or unchecked artwork. Any other price yields null
        // and falls through to the drawn card.
        val cardImageRes = when (pkg.price) {
            19900L -> if (checked) R.mipmap.bg_vip_point_199_checked else R.mipmap.bg_vip_point_199_unchecked
            49900L -> if (checked) R.mipmap.bg_vip_point_499_checked else R.mipmap.bg_vip_point_499_unchecked
            else -> null
        }

        if (cardImageRes != null) {
            val painter = painterResource(cardImageRes)
            // The aspect ratio comes from the image's intrinsic size, so at full width the artwork
            // keeps its proportions.
            val aspectRatio = painter.intrinsicSize.width / painter.intrinsicSize.height

            Image(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(aspectRatio)
                    .clickableNoIndication(onClick = onCheckedChange),
                painter = painter,
                contentDescription = pkg.pointsText,
                contentScale = ContentScale.FillWidth
            )
            // Returning here skips the drawn card when artwork exists.
            return
        }

        // Drawn card for prices without artwork. A checked card gets a 2dp purple border, and an
        // unchecked one gets a 1dp white border.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    white,
                    rounded8dp
                )
                .border(
                    border = BorderStroke(
                        if (checked) 2.dp else 1.dp,
                        if (checked) themePurple else Color.White
                    ),
                    shape = rounded8dp
                )
                .clickableNoIndication(onClick = onCheckedChange)
                .padding(horizontal = 12.dp, vertical = 20.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    modifier = Modifier.weight(1f),
                    text = pkg.pointsText,
                    style = TextStyle(
                        color = Color(0xFF111B43),
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                    )
                )

                Row(
                    verticalAlignment = Alignment.Bottom,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // Price in yuan. For example, 19900 shows as ¥199 and 12345 shows as ¥123.45.
                    Text(
                        text = "¥${formatPriceInYuan(pkg.price)}",
                        style = TextStyle(
                            color = themePurple,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    )
                    // Suffix shown after the price on every drawn card.
                    Text(
                        modifier = Modifier.padding(start = 2.dp),
                        text = "/年",
                        style = TextStyle(
                            color = Color(0x8C1B243E),
                            fontSize = 12.sp,
                        )
                    )
                }
            }


            // 1dp divider between the header row and the detail lines.
            Box(
                modifier = Modifier
                    .padding(top = 12.dp, bottom = 16.dp)
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(Color(0xFFF5F6F9))
            )

            // One star-marked row for each detail line built in VipPointScreen.
            pkg.details.forEach { detail ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Image(
                        modifier = Modifier.size(12.dp),
                        painter = painterResource(R.mipmap.icon_vip_point_star_gray),
                        contentDescription = null,
                        contentScale = ContentScale.Fit
                    )

                    Text(
                        modifier = Modifier.padding(start = 8.dp),
                        text = detail,
                        style = TextStyle(
                            color = Color(0xFF111B43),
                            fontSize = 14.sp,
                        )
                    )
                }
            }
        }
    }

    // 支付方式选项
    @Composable
    private fun PayType(
        modifier: Modifier = Modifier,
        painter: Painter,
        text: String,
        checked: Boolean = false,
    ) {
        // The click handler is empty, so tapping a pay type changes nothing.
        Row(
            modifier = modifier
                .fillMaxWidth()
                .height(54.dp)
                .clickableNoIndication(onClick = { }),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Image(
                modifier = Modifier.size(24.dp),
                painter = painter,
                contentDescription = null,
                contentScale = ContentScale.Fit
            )

            Text(
                modifier = Modifier
                    .padding(start = 10.dp, top = 0.dp, end = 10.dp, bottom = 0.dp)
                    .weight(1f),
                text = text,
                style = TextStyle(
                    color = Color(0xFF111B43),
                    fontSize = 14.sp,
                ),
                textAlign = TextAlign.Start,
            )

            // Picks the checked icon when checked is true, otherwise the unchecked one.
            Image(
                modifier = Modifier.size(16.dp),
                painter = painterResource(if (checked) R.mipmap.icon_login_slect_down else R.mipmap.icon_login_slect_nor),
                contentDescription = null,
                contentScale = ContentScale.Fit
            )
        }
    }

    /**
     * UI model for one package. price is in fen, and details holds the lines listed under the
     * header.
     */
    internal data class PointPackage(
        val packageId: Int?,
        val pointsText: String,
        val price: Long?,
        val details: List<String>,
    )

    /**
     * 提交订单期间的加载弹窗；cancelable 为 false 时不能用返回键关闭。
     */
    private fun showLoadingDialog(cancelable: Boolean) {
        /**
         * Returns early if a dialog is already showing, so at most one loading dialog exists.
         */
        if (loadingDialog?.isShowing == true) return
        /**
         * A translucent, title-less theme lets the dialog_loading layout cover the screen.
         */
        loadingDialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar).apply {
            setContentView(R.layout.dialog_loading)
            setCancelable(cancelable)
            show()
        }
    }

    private fun hideLoadingDialog() {
        // Works when no dialog exists, and clearing the reference lets the next submit create a
        // new dialog.
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    private fun formatPriceInYuan(priceInFen: Long?): String {
        // Null is treated as 0 and shows "0". Dividing by 100 is always exact, so no rounding mode
        // is needed. For example, 19950 fen becomes 199.5.
        val yuan = BigDecimal.valueOf(priceInFen ?: 0L).divide(BigDecimal(100))
        // stripTrailingZeros can switch to exponent form, so toPlainString is needed. For example,
        // 1000000 fen strips to 1E+4 but prints as "10000".
        return yuan.stripTrailingZeros().toPlainString()
    }

}
