/*
 * Checks that MainActivity's bottom navigation shows the agent tab only when StubServer's
 * agentSwitch is 1. Each openMain builds a fresh MainActivity and settles for three seconds, so
 * the switch set just before is the one applied. The switch is set back to 1 after each test.
 */
package com.lorbezo.ai.ui.agent

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lorbezo.ai.AppTestRunner
import com.lorbezo.ai.MainActivity
import com.lorbezo.ai.R
import com.lorbezo.ai.TestSession
import com.lorbezo.ai.settle
import com.lorbezo.stub.StubServer
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(AppTestRunner::class)
class AgentTabSwitchTest {
    private val store = StubServer.shared().store

    @After
    fun restoreSwitch() {
        store.agentSwitch = 1
    }

    private fun openMain(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle(3000) }

    @Test
    fun agentTabFollowsTheServerSwitch() {
        TestSession.signIn("13800000343")
        // Set before the activity opens, since the switch is applied at launch.
        store.agentSwitch = 0
        val hidden = openMain().findViewById<BottomNavigationView>(R.id.nav_view)
        assertFalse(hidden.menu.findItem(R.id.navigation_agent).isVisible)

        store.agentSwitch = 1
        val main = openMain()
        val nav = main.findViewById<BottomNavigationView>(R.id.nav_view)
        assertTrue(nav.menu.findItem(R.id.navigation_agent).isVisible)
        // Selecting the item adds AgentFragment under the tag "AgentFragment".
        nav.selectedItemId = R.id.navigation_agent
        settle()
        assertTrue(main.supportFragmentManager.findFragmentByTag("AgentFragment") is AgentFragment)
    }
}
