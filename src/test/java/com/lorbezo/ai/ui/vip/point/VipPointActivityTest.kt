/*
 * Tests the points top-up screen. Each test signs in its own account, opens VipPointActivity and
 * waits until the 10000-point package is described on screen, which marks the packages as loaded.
 * The purchase test picks a package by its content description, taps the buy button, then reads
 * the stub's orders under the store lock. The agreement test unticks the box, shows that no order
 * appears, then opens the agreement link. Controllers are kept so the After hook can destroy any
 * still alive.
 */
package com.lorbezo.ai.ui.vip.point

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.percentOffset
import androidx.test.core.app.ApplicationProvider
import com.lorbezo.ai.AppTestRunner
import com.lorbezo.ai.TestSession
import com.lorbezo.ai.settle
import com.lorbezo.ai.settleUntil
import com.lorbezo.ai.snapshot
import com.lorbezo.ai.ui.home.WebActivity
import com.lorbezo.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class VipPointActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val store = StubServer.shared().store

    private fun open(phone: String): VipPointActivity {
        TestSession.signIn(phone)
        val intent = VipPointActivity.createIntent(ApplicationProvider.getApplicationContext())
        // The controller joins opened before the wait, so the After hook still destroys it if the
        // packages never load.
        return Robolectric.buildActivity(VipPointActivity::class.java, intent).setup().also { opened += it }.get().also {
            settleUntil { compose.onAllNodesWithContentDescription("10000积分").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    private val opened = mutableListOf<ActivityController<VipPointActivity>>()

    @After
    fun close() = opened.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }

    /**
     * Copies the account's orders under the store lock, so the checks see a fixed list.
     */
    private fun orders(phone: String) = synchronized(store) { store.pay.orders(store.accountFor(phone)).toList() }

    /**
     * Requires a click action as well as the text, so a plain label with the same words does not
     * match.
     */
    private val buyButton = hasClickAction() and hasText("点数充值")

    @Test
    fun buyTheSecondPackageSubmitsAnUnpaidOrderAndStopsAtWeChat() {
        val screen = open("13800100101")
        compose.onNodeWithContentDescription("10000积分").assertExists()
        // Choosing the 30000-point package sets what is ordered below: packageId 12 at ¥499, which
        // is stored as 49900.
        compose.onNodeWithContentDescription("30000积分").performClick()
        screen.snapshot("vip-point")
        compose.onNode(buyButton).performClick()
        // The order alone shows it was submitted, and the toast shows the app has finished
        // handling the answer.
        settleUntil { orders("13800100101").singleOrNull()?.status == "WAITING" && ShadowToast.getTextOfLatestToast() != null }
        val order = orders("13800100101").single()
        assertEquals(12, order.product.packageId)
        assertEquals(49900L, order.payPrice)
        assertEquals("WAITING", order.status)
        // the loading dialog closed with the answer; WeChat is absent, so nothing is paid
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
        // pointCount stays 0, because an order that was never paid credits nothing.
        assertEquals(0, synchronized(store) { store.accountFor("13800100101").pointCount })
    }

    @Test
    fun untickedAgreementBuysNothingAndAgreementLinkOpens() {
        val screen = open("13800100102")
        // Unticks the agreement box through its click action rather than a touch.
        compose.onNode(hasClickAction() and hasText("我已阅读并同意", substring = true))
            .performSemanticsAction(SemanticsActions.OnClick)
        compose.onNode(buyButton).performClick()
        settle(500)
        // The empty order list alone shows that nothing was bought.
        assertTrue(orders("13800100102").isEmpty())

        // The link is part of the line's text, so the tap lands at 90% of its width, where the
        // agreement title sits.
        compose.onNodeWithText("我已阅读并同意 《点数充值协议》", useUnmergedTree = true).performTouchInput { click(percentOffset(0.9f, 0.5f)) }
        val web = shadowOf(screen).nextStartedActivity
        assertEquals(WebActivity::class.java.name, web.component!!.className)
        assertEquals("https://app.example/app/agreement_vip.html", web.getStringExtra("url"))
    }
}
