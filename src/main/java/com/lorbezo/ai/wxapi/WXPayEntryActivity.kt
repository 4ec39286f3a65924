/*
 * Receives results that WeChat delivers back to the app after a payment request and turns them
 * into a toast plus, on success, a local broadcast. Both onCreate and onNewIntent pass the
 * incoming intent to the IWXAPI, which calls back onReq or onResp on this activity. Both callbacks
 * end by finishing the activity.
 */
package com.lorbezo.ai.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.lorbezo.ai.util.WeChatPay
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信支付回调Activity
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    /**
     * Assigned in onCreate; onNewIntent relies on onCreate having run first.
     */
    private lateinit var api: IWXAPI
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, WeChatPay.APP_ID)
        // If handleIntent throws, the activity closes at once instead of staying open with no
        // callback.
        try {
            api.handleIntent(intent, this)
        } catch (e: Exception) {
            finish()
        }

    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent() in step with the latest delivery before it is handled.
        setIntent(intent)
        api.handleIntent(intent, this)
    }

    // 微信发送的请求将回调到onReq方法
    override fun onReq(baseReq: BaseReq?) {
        finish()
    }

    // 第三方应用发送到微信的请求处理后的响应结果，将回调到onResp方法
    override fun onResp(baseResp: BaseResp?) {
        val errCode = baseResp?.errCode
        val errStr = baseResp?.errStr
        Log.d(TAG, "onResp:$errCode $errStr")
        // Only responses of type 5 are inspected; a null response, any other type, or a code other
        // than 0, -1 or -2 shows no toast and sends no broadcast before finishing.
        if (baseResp?.getType() == 5) {
            when (baseResp.errCode) {
                0 -> {
                    Toast.makeText(this, "支付成功", Toast.LENGTH_LONG).show()
                    handlePaySuccess(baseResp.errCode)
                }
                -1 -> Toast.makeText(this, "支付错误", Toast.LENGTH_LONG).show()
                -2 -> Toast.makeText(this, "支付取消", Toast.LENGTH_LONG).show()
            }
        }
        finish()
    }

    private fun handlePaySuccess(errCode: Int) {
        // Local receivers for the wx_pay_result action get the code under the result key; since
        // this runs only on success, the value is always 0.
        val intent = Intent("wx_pay_result")
        intent.putExtra("result", errCode)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }
    
    companion object {
        private const val TAG = "WXEntryActivity"
    }
}
