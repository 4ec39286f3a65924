/*
 * Drives the signed-in home screen end to end on a fixed-size screen. It builds MainActivity and
 * lets the feed load from the stub server. It then taps the banner, a hotspot script, two material
 * entries and the scripts entry, and after each tap checks which activity was started and with
 * which extras. Each check reads the next started intent, so the taps and checks must keep this
 * order. It ends by raising an item's heat on the server and announcing a preference change, to
 * see the feed reload.
 */
package com.lorbezo.ai.ui.smartshootingediting

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.lorbezo.ai.AppTestRunner
import com.lorbezo.ai.MainActivity
import com.lorbezo.ai.TestSession
import com.lorbezo.ai.bean.IDBean
import com.lorbezo.ai.network.NetworkClient
import com.lorbezo.ai.settle
import com.lorbezo.ai.snapshot
import com.lorbezo.ai.ui.customscript.CustomScriptActivity
import com.lorbezo.ai.ui.home.WebActivity
import com.lorbezo.ai.ui.material.MaterialActivity
import com.lorbezo.ai.ui.material.MaterialInfoAct
import com.lorbezo.ai.ui.material.MaterialService
import com.lorbezo.ai.util.PreferencesEventManager
import com.lorbezo.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The home feed and where its entries lead. */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SmartShootingEditingFragmentTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun homeFeedShowsSectionsAndEachEntryOpensItsScreen() {
        TestSession.signIn("13900001001")
        // setup() takes the activity through create, start and resume. settle(3000) and
        // waitForIdle then give the feed requests and composition time before the snapshot.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle(3000)
        compose.waitForIdle()
        main.snapshot("home")
        // Each call removes and returns the oldest started intent not yet read. Calling it once
        // per tap keeps every intent matched to the tap that started it.
        val started = { shadowOf(main).nextStartedActivity }

        // banner -> its page in WebActivity
        compose.onAllNodes(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))[0].performClick()
        // The banner was found as the first clickable node with no text of its own. Its intent
        // must carry the stub server's base URL followed by the banner page path.
        started().let {
            assertEquals(WebActivity::class.java.name, it.component!!.className)
            assertEquals(StubServer.shared().baseUrl() + "content/page/banner-1.html", it.getStringExtra("url"))
        }
        // hotspot script -> its detail
        val feed = compose.onAllNodes(hasScrollToNodeAction())[0]
        // The feed is the first node that can scroll to a child. Scrolling to the entry first
        // brings it on screen, so the click below lands on it.
        feed.performScrollToNode(hasText("个税专项附加扣除"))
        compose.onAllNodesWithText("个税专项附加扣除")[0].performClick()
        started().let {
            assertEquals(MaterialInfoAct::class.java.name, it.component!!.className)
            // The hotspot opens its detail with dataId 1. The default of -1 makes a missing extra
            // fail the check.
            assertEquals(1, it.getIntExtra("dataId", -1))
        }
        feed.performScrollToNode(hasText("爆款文案"))
        compose.onNodeWithText("爆款文案").performClick()
        started().let {
            assertEquals(MaterialActivity::class.java.name, it.component!!.className)
            // The generic entry opens the material list with no initial category, while the search
            // entry below passes one.
            assertNull(it.getStringExtra(MaterialActivity.EXTRA_INITIAL_PRIMARY_CATEGORY_NAME))
        }
        feed.performScrollToNode(hasText("搜索热点与政策文案"))
        compose.onNodeWithText("搜索热点与政策文案").performClick()
        assertEquals("热点与政策", started().getStringExtra(MaterialActivity.EXTRA_INITIAL_PRIMARY_CATEGORY_NAME))
        compose.onNodeWithText("我的脚本").performClick()
        assertEquals(CustomScriptActivity::class.java.name, started().component!!.className)

        // the hot list ranks by heat; the feed reloads when the preferences change
        feed.performScrollToNode(hasText("近期热榜"))
        feed.performScrollToNode(hasText("开业第一天"))
        compose.onAllNodesWithText("开业第一天")[0].assertExists()
        compose.onAllNodesWithText("3280")[0].assertExists()
        // Records a plan for item 1 through the app's own service client. The heat shown as 3280
        // above should read 3281 once the feed reloads, which only happens after the preference
        // change is announced.
        runBlocking { NetworkClient.createService(MaterialService::class.java).addRecordPlan(IDBean(id = 1)) }
        PreferencesEventManager.notifyPreferencesChanged()
        settle(2000)
        // performScrollToNode fails when no node matches, so reaching 3281 is the proof that the
        // reload happened.
        feed.performScrollToNode(hasText("3281"))
    }
}
