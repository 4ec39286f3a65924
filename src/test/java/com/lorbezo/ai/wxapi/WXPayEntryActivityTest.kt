package com.lorbezo.ai.wxapi

import android.app.Application
import android.content.Intent
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import com.lorbezo.ai.AppTestRunner
import com.lorbezo.ai.TestSession
import com.lorbezo.ai.settle
import com.lorbezo.ai.ui.vip.point.VipPointActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
class WXPayEntryActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** WeChat answers a pay request: its SDK channel starts the app's wxapi.WXPayEntryActivity with the PayResp. */
    private fun wechatAnswers(errCode: Int): WXPayEntryActivity {
        val resp = Bundle().also {
            PayResp().apply { this.errCode = errCode; prepayId = "wx1" }.toBundle(it)
            it.putString("wx_token_key", "com.tencent.mm.openapi.token")
        }
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            targetClassName = "${app.packageName}.wxapi.WXPayEntryActivity"
            content = "weixin://sendresp?appid="
            bundle = resp
        })
        val intent: Intent = shadowOf(app).nextStartedActivity
        return Robolectric.buildActivity(WXPayEntryActivity::class.java, intent).setup().get().also { settle(200) }
    }

    @Test
    fun payResultToastsAndOnlySuccessClosesThePurchasePage() {
        TestSession.signIn("13800100201")
        val points = Robolectric.buildActivity(VipPointActivity::class.java).setup().get()
        settle(1000)

        assertTrue(wechatAnswers(-2).isFinishing)
        assertEquals("支付取消", ShadowToast.getTextOfLatestToast())
        assertTrue(wechatAnswers(-1).isFinishing)
        assertEquals("支付错误", ShadowToast.getTextOfLatestToast())
        assertFalse(points.isFinishing)

        assertTrue(wechatAnswers(0).isFinishing)
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast())
        assertTrue(points.isFinishing)
    }
}
