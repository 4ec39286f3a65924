package com.lorbezo.ai.ui.agent

import android.view.View
import android.widget.FrameLayout
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.fragment.app.FragmentActivity
import com.lorbezo.ai.common.CommonService
import com.lorbezo.ai.network.NetworkClient
import com.lorbezo.ai.settle
import com.lorbezo.ai.util.SysConfigManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/**
 * The agent tab hosted as MainActivity hosts it: the server's switches applied first, then the
 * fragment added to the page container and shown.
 */
fun openAgentTab(compose: ComposeTestRule): ActivityController<FragmentActivity> {
    val config = runBlocking { NetworkClient.createService(CommonService::class.java).getSysConfigInfo() }
    SysConfigManager.applyRemoteConfig(config.data)
    val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
    val activity = controller.get()
    val container = FrameLayout(activity).apply { id = View.generateViewId() }
    activity.setContentView(container)
    activity.supportFragmentManager.beginTransaction().add(container.id, AgentFragment(), "AgentFragment").commitNow()
    compose.pump(2000)
    return controller
}

/**
 * Runs Compose frames and the main looper together for about [ms]. The chat's tests drive the
 * Compose clock by hand (autoAdvance off), as its streaming reply never lets Compose go idle.
 */
fun ComposeTestRule.pump(ms: Long = 500) {
    repeat((ms / 100).toInt().coerceAtLeast(1)) {
        // State written outside composition (click handlers, collectors) reaches the recomposer.
        Snapshot.sendApplyNotifications()
        mainClock.advanceTimeBy(100)
        settle(100)
    }
}

/** Pumps until [done] holds, for at most about [ms]; fails if it never does. */
fun ComposeTestRule.pumpUntil(ms: Long = 60_000, done: () -> Boolean) {
    repeat((ms / 100).toInt()) {
        if (done()) return
        pump(100)
    }
    assertTrue("condition not met in $ms ms", done())
}
