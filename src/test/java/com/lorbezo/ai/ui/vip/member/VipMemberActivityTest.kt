/*
 * Tests the membership purchase screen against the stub server. Each test signs in its own phone
 * account, opens VipMemberActivity for a membership type and waits until prices appear. Orders are
 * read back from the stub store under its lock to see what the screen submitted. Toasts and the
 * finishing flag show how the screen reacted, and one test sends pay-result broadcasts straight to
 * it. Every controller opened through start is recorded, so the After hook can tear down the ones
 * still alive.
 */
package com.lorbezo.ai.ui.vip.member

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.percentOffset
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.test.core.app.ApplicationProvider
import com.lorbezo.ai.AppTestRunner
import com.lorbezo.ai.TestSession
import com.lorbezo.ai.settle
import com.lorbezo.ai.settleUntil
import com.lorbezo.ai.snapshot
import com.lorbezo.ai.ui.home.WebActivity
import com.lorbezo.ai.ui.vip.point.VipPointActivity
import com.lorbezo.ai.util.Constants
import com.lorbezo.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class VipMemberActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * The tests always lock this shared store before reading or changing it.
     */
    private val store = StubServer.shared().store

    /**
     * Signs in, builds the activity for type and waits until some text holds a ¥ sign, which marks
     * the prices as loaded. The controller joins opened before the wait, so the After hook still
     * destroys it if the wait fails.
     */
    private fun start(phone: String, type: VipMemberType): ActivityController<VipMemberActivity> {
        TestSession.signIn(phone)
        val intent = VipMemberActivity.createIntent(ApplicationProvider.getApplicationContext(), type)
        return Robolectric.buildActivity(VipMemberActivity::class.java, intent).setup().also {
            opened += it
            settleUntil { compose.onAllNodes(hasText("¥", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    private fun open(phone: String, type: VipMemberType) = start(phone, type).get()

    private val opened = mutableListOf<ActivityController<VipMemberActivity>>()

    /**
     * Runs after every test. Controllers the test already destroyed are skipped, so each one is
     * destroyed only once.
     */
    @After
    fun close() = opened.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }

    /**
     * toList copies the account's order list inside the lock, so the assertions work on a fixed
     * list.
     */
    private fun orders(phone: String) = synchronized(store) { store.pay.orders(store.accountFor(phone)).toList() }

    @Test
    fun buyAdvancedSubmitsAnUnpaidOrderAndStopsAtWeChat() {
        val screen = open("13800100001", VipMemberType.ADVANCED)
        compose.onNodeWithText("高级会员").assertExists()
        compose.onNodeWithText("¥499").assertExists()
        screen.snapshot("vip-member")
        compose.onNodeWithText("立即开通").performClick()
        // Both must hold. The order alone shows it was submitted, and the toast shows the app has
        // finished handling the answer.
        settleUntil { orders("13800100001").singleOrNull()?.status == "WAITING" && ShadowToast.getTextOfLatestToast() != null }
        // the page opened on the advanced card, so that order was created and submitted for WeChat Pay
        val order = orders("13800100001").single()
        assertEquals(2, order.product.packageId)
        // Prices are kept in the smallest currency unit: ¥499 on the card is stored as 49900.
        assertEquals(49900L, order.payPrice)
        assertEquals("WAITING", order.status)
        assertTrue(order.prepayId.startsWith("wx"))
        // WeChat is not installed here: the pay request can't be handed over, nothing is paid
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
        // vipType stays null, because an order that was never paid grants no membership.
        assertNull(synchronized(store) { store.accountFor("13800100001").vipType })
    }

    @Test
    fun untickedAgreementBuysNothing() {
        open("13800100002", VipMemberType.BASIC)
        // The box starts ticked, so this one tap unticks it. The buy control is then found by its
        // prompt text.
        compose.onNode(hasClickAction() and hasText("我已阅读并同意", substring = true))
            .performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("请先阅读并同意会员服务协议").performClick()
        // Nothing is sent to the server here, so a short settle is enough before checking the
        // toast and the empty order list.
        settle(500)
        assertEquals("请先勾选同意会员服务协议", ShadowToast.getTextOfLatestToast())
        assertTrue(orders("13800100002").isEmpty())
    }

    @Test
    fun payResultClosesThePageOnlyOnSuccess() {
        val screen = open("13800100003", VipMemberType.BASIC)
        val broadcasts = LocalBroadcastManager.getInstance(screen)
        // The results -2 and -1 must leave the page open, and only 0 below finishes it. Each
        // settle lets the receiver run before the check.
        broadcasts.sendBroadcast(Intent("wx_pay_result").putExtra("result", -2))
        broadcasts.sendBroadcast(Intent("wx_pay_result").putExtra("result", -1))
        settle(200)
        assertFalse(screen.isFinishing)
        broadcasts.sendBroadcast(Intent("wx_pay_result").putExtra("result", 0))
        settle(200)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun pointsLinkOnlyForPaidMembersAndAgreementLink() {
        val first = start("13800100004", VipMemberType.BASIC)
        compose.onNodeWithText("点数充值").assertDoesNotExist()
        // The link is part of the line's text rather than a node of its own. The tap therefore
        // lands at 90% of the width and half the height, where the agreement title sits; the
        // unmerged tree is needed to find that inner text.
        compose.onNodeWithText("我已阅读并同意 《会员服务协议》", useUnmergedTree = true).performTouchInput { click(percentOffset(0.9f, 0.5f)) }
        val web = shadowOf(first.get()).nextStartedActivity
        assertEquals(WebActivity::class.java.name, web.component!!.className)
        assertEquals(Constants.VIP_USER_AGREEMENT_URL, web.getStringExtra("url"))
        // The first screen is destroyed here, so the screen opened below is the only live one the
        // compose rule sees.
        first.pause().stop().destroy()

        // a paid membership, seeded here by the test alone
        synchronized(store) {
            // Makes the account a member for one more day (86,400,000 ms) before the page loads,
            // so the points link must appear this time.
            store.accountFor("13800100004").apply { vipType = "vip1"; vipExpTime = System.currentTimeMillis() + 86_400_000L }
        }
        val screen = open("13800100004", VipMemberType.BASIC)
        // the membership answer may come after the products
        settleUntil { compose.onAllNodes(hasText("点数充值")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("点数充值").performClick()
        assertEquals(VipPointActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }
}
