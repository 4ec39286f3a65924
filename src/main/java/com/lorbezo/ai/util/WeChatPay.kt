package com.lorbezo.ai.util

import android.app.Activity
import android.widget.Toast
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.lorbezo.ai.BuildConfig
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信支付：启动时把 AppID 注册到微信，下单后按提交订单返回的支付参数拉起微信完成支付。
 * 支付结果由 wxapi.WXPayEntryActivity 收到，成功时以本地广播 wx_pay_result 通知页面。
 */
object WeChatPay {
    private const val TAG = "WeChatPay"

    /** 微信开放平台的 AppID */
    const val APP_ID: String = BuildConfig.WE_CHAT_APP_ID

    private var api: IWXAPI? = null

    /**
     * 支付参数，即提交订单返回的 displayContent（JSON），字段与 PayReq 一一对应。
     */
    data class PayInfo(
        val appId: String?,
        val partnerId: String?,
        val prepayId: String?,
        val packageValue: String?,
        val nonceStr: String?,
        val timeStamp: String?,
        val sign: String?,
    )

    fun init(activity: Activity) {
        api = WXAPIFactory.createWXAPI(activity.applicationContext, APP_ID, true).apply {
            registerApp(APP_ID)
        }
    }

    /**
     * 空内容或无法解析的内容返回 null。
     */
    fun parsePayInfo(payload: String?): PayInfo? {
        if (payload.isNullOrBlank()) return null
        return try {
            Gson().fromJson(payload, PayInfo::class.java)
        } catch (e: JsonParseException) {
            LogUtil.w(TAG, "支付参数无法解析：$payload")
            null
        }
    }

    /**
     * 拉起微信支付。sendReq 返回 true 只表示请求已交给微信，支付结果稍后由 WXPayEntryActivity 收到；
     * 参数无效或请求发不出去（如未安装微信）时提示支付失败。
     */
    fun pay(activity: Activity, payload: String) {
        val payInfo = parsePayInfo(payload)
        if (payInfo == null) {
            Toast.makeText(activity, "支付失败", Toast.LENGTH_SHORT).show()
            return
        }
        val wxApi = api ?: WXAPIFactory.createWXAPI(activity.applicationContext, APP_ID, true).also {
            it.registerApp(APP_ID)
            api = it
        }
        val success = wxApi.sendReq(PayReq().apply {
            appId = payInfo.appId
            partnerId = payInfo.partnerId
            prepayId = payInfo.prepayId
            packageValue = payInfo.packageValue
            nonceStr = payInfo.nonceStr
            timeStamp = payInfo.timeStamp
            sign = payInfo.sign
        })
        if (!success) {
            Toast.makeText(activity, "支付失败", Toast.LENGTH_SHORT).show()
        }
    }
}
