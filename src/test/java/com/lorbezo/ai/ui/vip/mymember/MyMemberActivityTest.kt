/*
 * Checks the two tabs of the my-membership screen, purchases and usage counts, against records the
 * test writes into the stub store before the page opens. The purchase list loads 20 rows per page
 * and asks for the next page when scrolled to its end. Seeding 25 orders therefore gives a second
 * page of five rows, followed by the end marker. The other test uses an account with no records
 * and expects the empty page on both tabs.
 */
package com.lorbezo.ai.ui.vip.mymember

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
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
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MyMemberActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val store = StubServer.shared().store
    /**
     * Matches any node with a vertical scroll range, and onNode needs exactly one such node on
     * screen.
     */
    private val list = SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)

    private fun open(phone: String): MyMemberActivity {
        TestSession.signIn(phone)
        val intent = MyMemberActivity.createIntent(ApplicationProvider.getApplicationContext())
        // settle(1500) gives the first page time to load before any check.
        return Robolectric.buildActivity(MyMemberActivity::class.java, intent).setup().get().also { settle(1500) }
    }

    @Test
    fun purchasesPageOnScrollAndUsesShowOnTheSecondTab() {
        val day = 86_400_000L
        val now = System.currentTimeMillis()
        // 25 paid member cards and two use records, seeded here by the test alone
        synchronized(store) {
            val account = store.accountFor("13800100301")
            // Order i is dated i days back, so order 0 is the newest and order 24, the oldest,
            // falls on page 2.
            repeat(25) { i ->
                store.pay.newOrder(account, PayRoutes.CATALOGUE[0]).apply { status = "PAID"; createTime = now - i * day }
            }
            // Two count records, each shown on the second tab: operateType 1 (100 added) should
            // read +100, and operateType 2 (1 used) should read -1.
            store.pay.timesLog[account.id] = mutableListOf(
                mapOf("id" to 1, "times" to 100, "operateType" to 1, "remark" to "开通基础会员", "createTime" to now - day),
                mapOf("id" to 2, "times" to 1, "operateType" to 2, "remark" to "拍摄视频", "createTime" to now),
            )
        }
        val screen = open("13800100301")
        // Every seeded card shows the same text, so onFirst picks one. The unmerged tree lets the
        // inner text node match on its own.
        compose.onAllNodesWithText("到账100条合成条数 | 剩余100条", useUnmergedTree = true).onFirst().assertExists()
        compose.onAllNodesWithText("实付 ¥ 199", useUnmergedTree = true).onFirst().assertExists()
        screen.snapshot("my-member")

        // the end of the first 20 asks for page 2, which holds the oldest five
        compose.onNode(list).performScrollToIndex(20)
        settle(1000)
        // The date 24 days back is the oldest order's. It is formatted with the default locale in
        // the pattern the row is expected to print after its label.
        val oldest = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(now - 24 * day))
        compose.onNode(list).performScrollToNode(hasText("充值时间：$oldest"))
        // The end marker follows the last row, so reaching it shows there is nothing further to
        // load.
        compose.onNode(list).performScrollToNode(hasText("没有更多了"))

        compose.onNodeWithText("次数明细").performClick()
        settle(1000)
        compose.onNodeWithText("拍摄视频").assertExists()
        compose.onNodeWithText("-1").assertExists()
        compose.onNodeWithText("+100").assertExists()
    }

    @Test
    fun noRecordsShowEmptyPagesOnBothTabs() {
        open("13800100302")
        compose.onNodeWithText("暂无记录").assertExists()
        compose.onNodeWithText("次数明细").performClick()
        settle(1000)
        // The count tab also falls back to the empty page when the account has no records.
        compose.onNodeWithText("暂无记录").assertExists()
    }
}
