/*
 * Drives the custom script screen through Robolectric and a Compose test rule against the shared
 * stub server, checking both the screen and the stub's stored user scripts. Each test signs in an
 * account, builds the activity itself, and waits with settle for loads and saves before asserting.
 * The store is read only under its lock. The first test seeds two scripts straight into the store,
 * then shoots one and batch-deletes the other. The second test creates a script through the
 * editor, then edits it on the way out, and reads the script handed to the teleprompter from a
 * Gson-serialised extra.
 */
package com.lorbezo.ai.ui.customscript

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.google.gson.Gson
import com.lorbezo.ai.AppTestRunner
import com.lorbezo.ai.TestSession
import com.lorbezo.ai.bean.ScriptBean
import com.lorbezo.ai.settle
import com.lorbezo.ai.snapshot
import com.lorbezo.ai.ui.record.RecordActivity
import com.lorbezo.stub.Store
import com.lorbezo.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Jobs 17 and 18: my scripts (list, batch delete, shoot) and creating / editing one. */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class CustomScriptActivityTest {

    /**
     * The empty rule has no activity of its own; it finds the activity that each test builds with
     * Robolectric.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Read on every access, so each use goes to the current shared stub.
     */
    private val store: Store get() = StubServer.shared().store

    /**
     * Only the given account's scripts, since the shared store can also hold scripts from other
     * accounts.
     */
    private fun mine(accountId: Int): List<Store.UserScript> =
        synchronized(store) { store.userScripts.values.filter { it.accountId == accountId } }

    /**
     * Writes straight into the stub store, so the list has scripts to load without going through
     * the app.
     */
    private fun seed(accountId: Int, title: String, content: String) = synchronized(store) {
        store.newUserScript(accountId).also { it.title = title; it.content = content }
    }

    @Test
    fun listShootsAScriptAndDeletesSelectedOnes() {
        val id = TestSession.signIn("13900001701")
        val first = seed(id, "周一早安", "新的一周开始了，给自己定一个小目标。")
        seed(id, "周五晚安", "忙碌的一周结束了，好好休息。")
        val act = Robolectric.buildActivity(CustomScriptActivity::class.java).setup().get()
        settle(2000)
        compose.onNodeWithText("周五晚安").assertExists()
        act.snapshot("custom-scripts")

        // the older script's camera opens the teleprompter with it
        compose.onAllNodesWithText("去拍摄")[1].performClick()
        val record = shadowOf(act).nextStartedActivity
        assertEquals(RecordActivity::class.java.name, record.component!!.className)
        // The extra holds the script as JSON, and only its id is compared with the seeded first
        // script.
        assertEquals(first.id, Gson().fromJson(record.getStringExtra("scriptBean"), ScriptBean::class.java).id)

        compose.onNodeWithText("管理").performClick()
        compose.onNodeWithText("周五晚安").performClick()
        compose.onNodeWithText("批量删除(1)").performClick()
        settle(2000)
        // The unselected first script is the only one left for the account.
        assertEquals(listOf(first.id), mine(id).map { it.id })
        compose.onNodeWithText("周五晚安").assertDoesNotExist()
        // The button's count goes back to zero once the selected script is gone.
        compose.onNodeWithText("批量删除(0)").assertExists()
    }

    @Test
    fun newScriptIsCreatedBeforeShootingAndAnEditIsSavedOnLeaving() {
        val id = TestSession.signIn("13900001801")
        val act = Robolectric.buildActivity(CustomScriptActivity::class.java).setup().get()
        settle(1000)
        compose.onNodeWithText("新建文案").performClick()
        settle(500)
        // without content nothing is saved
        compose.onNodeWithText("拍摄").performScrollTo().performClick()
        settle(500)
        assertEquals("请填写脚本内容", ShadowToast.getTextOfLatestToast())
        assertEquals(0, mine(id).size)
        // Editable text fields in layout order; fields 0 and 2 get the title and content, as the
        // assertions below check.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("开店第一天")
        fields[2].performTextInput("欢迎大家来店里坐坐。")
        compose.waitForIdle()
        act.snapshot("custom-script-edit")
        compose.onNodeWithText("拍摄").performScrollTo().performClick()
        settle(2000)
        compose.waitForIdle()
        // single() fails if pressing shoot made no script or more than one.
        val created = mine(id).single()
        assertEquals("开店第一天", created.title)
        assertEquals("欢迎大家来店里坐坐。", created.content)
        val record = shadowOf(act).nextStartedActivity
        assertEquals(created.id, Gson().fromJson(record.getStringExtra("scriptBean"), ScriptBean::class.java).id)
        // After saving, the screen edits the script it just created instead of making a new one.
        compose.onNodeWithText("编辑文案").assertExists()

        // change it and leave: saving on the way out updates it and reloads the list
        compose.onAllNodes(hasSetTextAction())[2].performTextReplacement("欢迎大家周末来店里坐坐。")
        compose.onNodeWithContentDescription("返回").performClick()
        settle(500)
        // Confirms the save prompt that leaving with changes brings up.
        compose.onNodeWithText("是").performClick()
        settle(2000)
        assertEquals("欢迎大家周末来店里坐坐。", mine(id).single().content)
        compose.onNodeWithText("欢迎大家周末来店里坐坐。").assertExists()
    }
}
