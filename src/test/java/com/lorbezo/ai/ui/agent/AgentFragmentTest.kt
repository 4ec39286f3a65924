/*
 * Hosts AgentFragment through openAgentTab with the Compose clock driven by hand, and checks its
 * gates for guests and for an agent the server marks as forbidden. Sign-in and VIP changes are
 * made in StubServer's store, and controller.pause().resume() makes the tab read them again. The
 * server switch is set back after each test.
 */
package com.lorbezo.ai.ui.agent

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lorbezo.ai.AppTestRunner
import com.lorbezo.ai.TestSession
import com.lorbezo.ai.login.LoginActivity
import com.lorbezo.ai.snapshot
import com.lorbezo.ai.ui.vip.member.VipMemberActivity
import com.lorbezo.stub.StubServer
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AgentFragmentTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val store = StubServer.shared().store

    @Before
    fun manualClock() {
        // With autoAdvance off, only pump moves Compose time forward.
        compose.mainClock.autoAdvance = false
    }

    @After
    fun restoreSwitch() {
        // Puts the server's forbidden switch back to 0, so later tests start from the default.
        store.agentForbidden = 0
    }

    @Test
    fun guestIsAskedToSignInThenChats() {
        val controller = openAgentTab(compose)
        val activity = controller.get()
        compose.onNodeWithText("登录后即可与AI智能体对话").assertExists()
        activity.snapshot("agent-guest")
        compose.onNodeWithText("去登录").performClick()
        compose.pump(300)
        // Tapping the sign-in button starts LoginActivity.
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        // Back from signing in, the tab shows the chat.
        TestSession.signIn("13800000341")
        // Pausing and resuming the hosting activity makes the tab read the sign-in state again.
        controller.pause().resume()
        compose.pump(2000)
        compose.onNodeWithText("做到AI").assertExists()
        compose.onNodeWithText("登录后即可与AI智能体对话").assertDoesNotExist()
    }

    @Test
    fun forbiddenAgentNeedsAnActiveVip() {
        // Set before openAgentTab, because the server config is fetched and applied there.
        store.agentForbidden = 1
        TestSession.signIn("13800000342")
        val controller = openAgentTab(compose)
        val activity = controller.get()
        // A new account has no VIP (purchases stay unpaid): the dialog stays over the chat.
        compose.onNodeWithText("AI智能体为会员专属功能，开通会员后即可使用").assertExists()
        compose.onNodeWithText("立即开通").performClick()
        compose.pump(300)
        assertEquals(VipMemberActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        controller.pause().resume()
        compose.pump(2000)
        // Without a VIP, the membership dialog is still shown after a resume.
        compose.onNodeWithText("立即开通").assertExists()

        // With an active VIP (seeded here), the next visit lets the user chat.
        synchronized(store) {
            store.accountFor("13800000342").apply {
                vipType = "vip"
                // The VIP expires one day ahead (86,400,000 ms).
                vipExpTime = System.currentTimeMillis() + 86_400_000L
            }
        }
        controller.pause().resume()
        compose.pump(2000)
        compose.onNodeWithText("立即开通").assertDoesNotExist()
        compose.onNodeWithText("做到AI").assertExists()
    }
}
