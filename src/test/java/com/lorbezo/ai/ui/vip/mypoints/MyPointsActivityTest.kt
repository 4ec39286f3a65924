/*
 * Opens the my-points screen on an account seeded with one paid points package and 25 spendings.
 * It checks the header figures, then the paged spending list on the second tab. spend keeps the
 * stub's point log and the account's used points in step, so the balance on screen follows from
 * what was seeded.
 */
package com.lorbezo.ai.ui.vip.mypoints

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.lorbezo.ai.AppTestRunner
import com.lorbezo.ai.TestSession
import com.lorbezo.ai.settle
import com.lorbezo.ai.snapshot
import com.lorbezo.stub.PayRoutes
import com.lorbezo.stub.StubServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MyPointsActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val store = StubServer.shared().store
    private val list = SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)

    private fun open(phone: String): MyPointsActivity {
        TestSession.signIn(phone)
        val intent = MyPointsActivity.createIntent(ApplicationProvider.getApplicationContext())
        return Robolectric.buildActivity(MyPointsActivity::class.java, intent).setup().get().also { settle(1500) }
    }

    /**
     * Adds a spending record with operateType 2 to the account's point log, and adds the same
     * points to usedPoint. Its one caller holds the store lock.
     */
    private fun spend(account: com.lorbezo.stub.Store.Account, id: Int, points: Int, remark: String, time: Long) {
        store.pay.pointLog.getOrPut(account.id) { mutableListOf() }
            .add(mapOf("id" to id, "points" to points, "operateType" to 2, "remark" to remark, "createTime" to time))
        account.usedPoint += points
    }

    @Test
    fun headerPurchaseAndPagedPointRecords() {
        val now = System.currentTimeMillis()
        // a paid package and 25 spendings, seeded here by the test alone
        synchronized(store) {
            val account = store.accountFor("13800100401")
            // The order for CATALOGUE[3] is only marked PAID. The 10000 points are set on the
            // account just after.
            store.pay.newOrder(account, PayRoutes.CATALOGUE[3]).status = "PAID"
            account.pointCount = 10000
            // Record i costs 100 points and is i minutes old, so record 0 is the newest. The 25
            // records use 25 × 100 = 2500 points in all.
            repeat(25) { i -> spend(account, i + 1, 100, "数字人视频 $i", now - i * 60_000L) }
        }
        val screen = open("13800100401")
        // 7500 is the 10000 seeded minus the 2500 spent.
        compose.onNodeWithText("7500").assertExists()
        compose.onNodeWithText("10000点数").assertExists()
        // The purchase row shows the package's full 10000 as both credited and remaining.
        compose.onNodeWithText("到账10000积分 | 剩余10000积分", useUnmergedTree = true).assertExists()
        screen.snapshot("my-points")

        compose.onNodeWithText("点数明细").performClick()
        settle(1000)
        compose.onNodeWithText("数字人视频 0").assertExists()
        // the end of the first 20 asks for page 2
        compose.onNode(list).performScrollToIndex(20)
        settle(1000)
        compose.onNode(list).performScrollToNode(hasText("数字人视频 24"))
        compose.onNode(list).performScrollToNode(hasText("没有更多了"))
    }
}
