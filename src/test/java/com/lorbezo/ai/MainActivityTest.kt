/*
 * Drives MainActivity under Robolectric against the shared StubServer. Each test signs a user in
 * through TestSession, builds the activity, and lets the main looper run with `settle` or
 * `settleUntil`. It then checks which tagged fragment is visible, the bottom navigation menu, the
 * cached user info and the double back-press exit. Server state that a test changes
 * (`agentSwitch`) is put back in `finally`, so later tests in the same JVM see the default.
 */
package com.lorbezo.ai

import android.content.Intent
import android.view.View
import com.lorbezo.ai.util.MMKVUtils
import com.lorbezo.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MainActivityTest {
    /**
     * This is the store the server answers from, shared for the whole JVM, so writing to it
     * changes what the app fetches next.
     */
    private val store = StubServer.shared().store

    /**
     * Returns true only when a fragment with this tag is added and visible; a missing fragment
     * gives false.
     */
    private fun MainActivity.isShowing(tag: String) = supportFragmentManager.findFragmentByTag(tag)?.isVisible == true

    @Test
    fun tabsSwitchByShowAndHideAndTheUserIsCached() {
        TestSession.signIn("13800031001")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits until the user profile request has been answered and cached under "user_info".
        settleUntil { MMKVUtils.getString("user_info").isNotEmpty() }
        val menu = main.binding.navView.menu
        assertTrue(menu.findItem(R.id.navigation_agent).isVisible)
        assertFalse(menu.findItem(R.id.navigation_addition).isVisible)
        assertTrue(main.isShowing("SmartShootingEditingFragment"))
        main.snapshot("main-home")
        main.binding.navView.findViewById<View>(R.id.navigation_me).performClick()
        settle(1000)
        assertTrue(main.isShowing("MineFragment"))
        // Switching tabs hides the home fragment rather than removing it, so it stays findable by
        // its tag.
        assertTrue(main.supportFragmentManager.findFragmentByTag("SmartShootingEditingFragment")!!.isHidden)
        main.snapshot("main-mine")
        assertTrue(MMKVUtils.getString("user_info").contains("\"mobile\":\"13800031001\""))
    }

    @Test
    fun targetTabSurvivesRecreationAgentFollowsTheSwitchAndBackTwiceExits() {
        TestSession.signIn("13800031101")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle(1500)
        // another screen sends the user to a tab
        controller.newIntent(Intent().putExtra(MainActivity.EXTRA_TARGET_NAV_ID, R.id.navigation_digital_human))
        assertTrue(controller.get().isShowing("DigitalHumanEntranceFragment"))
        // Recreating checks that the selected tab is kept when the activity is rebuilt.
        controller.recreate()
        settle(1000)
        assertEquals(R.id.navigation_digital_human, controller.get().binding.navView.selectedItemId)
        assertTrue(controller.get().isShowing("DigitalHumanEntranceFragment"))

        // the agent tab goes, and its page falls back to home, when the server switches it off
        controller.get().binding.navView.findViewById<View>(R.id.navigation_agent).performClick()
        assertTrue(controller.get().isShowing("AgentFragment"))
        val before = store.agentSwitch
        // The switch is turned off before recreating, so the new activity's config request sees 0.
        store.agentSwitch = 0
        try {
            controller.recreate()
            // The agent item is hidden only after the config answer arrives, so this polls rather
            // than waiting a fixed time.
            settleUntil { !controller.get().binding.navView.menu.findItem(R.id.navigation_agent).isVisible }
        } finally {
            store.agentSwitch = before
        }
        val main = controller.get()
        assertFalse(main.binding.navView.menu.findItem(R.id.navigation_agent).isVisible)
        assertEquals(R.id.navigation_mart_shooting_editing, main.binding.navView.selectedItemId)
        assertTrue(main.isShowing("SmartShootingEditingFragment"))

        // the creation sheet of the "+" item, for a signed-in user
        controller.newIntent(Intent().putExtra(MainActivity.EXTRA_TARGET_NAV_ID, R.id.navigation_addition))
        settle(500)
        assertNotNull(main.supportFragmentManager.findFragmentByTag("AdditionBottomSheetDialogFragment"))
        ShadowDialog.getLatestDialog().snapshot("main-addition-sheet")
        ShadowDialog.getLatestDialog().dismiss()

        // The first back press only shows the toast. The second, with no app time passing in
        // between, finishes the activity.
        main.onBackPressed()
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
