/*
 * Robolectric tests of the works list reached from the Mine tab. Each test signs in and seeds the
 * shared stub store through WorksSeeds with video logs and digital-human tasks. It then opens
 * MyWorksActivity from the intent MineFragment fires. The tests check the tab counts, each row's
 * state, where a tap on a row leads and what the row menu changes on the server. Rows are found by
 * laying out the RecyclerView at a fixed size and matching title text, so only rows that fit in
 * that area are reachable.
 */
package com.lorbezo.ai.ui.record

import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.lorbezo.ai.AppTestRunner
import com.lorbezo.ai.R
import com.lorbezo.ai.TestSession
import com.lorbezo.ai.bean.LocalScriptBean
import com.lorbezo.ai.bean.ScriptBean
import com.lorbezo.ai.dao.LocalScriptDatabase
import com.lorbezo.ai.settle
import com.lorbezo.ai.snapshot
import com.lorbezo.ai.ui.mine.MineFragment
import com.lorbezo.ai.ui.myworks.MyWorksActivity
import com.lorbezo.ai.util.FragmentStateManager
import com.lorbezo.stub.StubServer
import com.lorbezo.stub.WorksSeeds
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MyProductFragmentTest {

    /**
     * One store serves every test in the JVM; each read or write of it is synchronized on the
     * store.
     */
    private val store = StubServer.shared().store
    /**
     * Seeds are stamped relative to this instant; the newest, the running task at now - 1000, is
     * the row asserted at position 0.
     */
    private val now = System.currentTimeMillis()

    /**
     * Saves check box state 1 before each test; the counts below expect the works list to open
     * with it.
     */
    @Before
    fun pendingTabFirst() = FragmentStateManager.saveMyProductCheckBoxState(1)

    /** Mine -> 我的作品. */
    private fun openWorks(): MyWorksActivity {
        // A bare AppCompatActivity hosts MineFragment; commitNow attaches it at once so
        // rl_my_works exists before the click.
        val host = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity::class.java).setup().get()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, MineFragment()).commitNow()
        host.findViewById<View>(R.id.rl_my_works).performClick()
        // The host's next started intent is the one the Mine tab fired; the 3 s settle lets the
        // list load from the stub server.
        val works = Robolectric.buildActivity(MyWorksActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        settle(3000)
        return works
    }

    /**
     * Measuring and laying out at 720x1200 px (360x600 dp at xhdpi) binds the rows in that height,
     * so getChildAt can reach them.
     */
    private fun MyWorksActivity.items(): RecyclerView = findViewById<RecyclerView>(R.id.product_rv).also {
        it.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY))
        it.layout(0, 0, 720, 1200)
    }

    /**
     * Throws NoSuchElementException if no bound row carries this title.
     */
    private fun MyWorksActivity.itemTitled(title: String): View =
        items().let { rv -> (0 until rv.childCount).map(rv::getChildAt).first { it.findViewById<TextView>(R.id.title_tv).text.toString() == title } }

    @Test
    fun pendingAndDoneWorksOpenInTheEditor() {
        val uid = TestSession.signIn("13900000451")
        val account = synchronized(store) { store.accountFor("13900000451") }
        val take = WorksSeeds.videoLog(store, account, 1, 1, "original", now - 3000)
        val done = WorksSeeds.videoLog(store, account, 5, 2, "composed", now - 2000)
        WorksSeeds.digitalHumanTask(store, account, 59001, "RUNNING", now - 1000)
        // the local take of the pending work, as the recorder keeps it
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // The bytes are never read; the test compares only the path the editor receives.
        val local = File(app.filesDir, "take_1.mp4").apply { writeBytes(ByteArray(16)) }
        // runBlocking waits until the row is in the local database before the list opens.
        runBlocking {
            LocalScriptDatabase.getDatabase(app).scriptDao()
                .insert(LocalScriptBean(localUrl = local.path, userId = "$uid", scriptId = 1, logId = take.logId))
        }

        val works = openWorks()
        works.snapshot("my-works")
        // Two pending items come from the seeds, the original take and the running task; the
        // composed log is the one done item.
        assertEquals("待剪辑(2)", works.findViewById<RadioButton>(R.id.djj_cb).text.toString())
        assertEquals("已完成(1)", works.findViewById<RadioButton>(R.id.done_cb).text.toString())
        // the digital-human task is tracked with its progress
        val running = works.items().getChildAt(0)
        assertEquals(View.VISIBLE, running.findViewById<View>(R.id.running_container_ll).visibility)
        assertEquals("数字人生成中...", running.findViewById<TextView>(R.id.running_status_tv).text.toString())

        // A pending work with a local take opens the editor for a result instead of a menu.
        works.itemTitled("个税专项附加扣除：一分钟讲清怎么填").performClick()
        val editor = shadowOf(works).nextStartedActivityForResult.intent
        assertEquals(RecordFinishActivity::class.java.name, editor.component!!.className)
        assertEquals(take.logId, editor.getIntExtra("logId", 0))
        // The local row is found by the take's logId and passed whole as localScript.
        assertEquals(local.path, (editor.getSerializableExtra("localScript") as LocalScriptBean).localUrl)
        assertFalse(editor.getBooleanExtra("extra_is_digital_human_video", true))

        // a done work without its local file is downloaded first
        works.findViewById<RadioButton>(R.id.done_cb).performClick()
        settle(500)
        works.itemTitled("一碗好面：老板三十年的坚持").performClick()
        // The 3 s settle covers the download before the editor intent is fired.
        settle(3000)
        val composed = shadowOf(works).nextStartedActivityForResult.intent
        assertTrue(composed.getBooleanExtra("extra_already_composed", false))
        assertEquals(done.logId, composed.getIntExtra("logId", 0))
        val downloaded = File(composed.getStringExtra("output")!!)
        // The download is named DO_<uid>_<scriptId>, here script 5, and must hold all 2048 bytes
        // the test expects.
        assertEquals("DO_${uid}_5.mp4", downloaded.name)
        assertEquals(2048L, downloaded.length())
        assertEquals(5, (composed.getSerializableExtra("extra_script_bean") as ScriptBean).id)
    }

    @Test
    fun menuRemovesAWorkOrPutsItBackInThePlan() {
        TestSession.signIn("13900000452")
        val account = synchronized(store) { store.accountFor("13900000452") }
        // These logs have no local take, so a tap on their row opens the menu dialog.
        val removed = WorksSeeds.videoLog(store, account, 2, 1, null, now - 2000)
        val replanned = WorksSeeds.videoLog(store, account, 3, 1, null, now - 1000)
        val works = openWorks()

        // a work without a local take offers the menu
        works.itemTitled("高温天气：户外工作者防暑指南").performClick()
        // Removing deletes the log on the server, and the pending count falls from 2 to 1.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.remove_item_tv).performClick()
        settle(2000)
        assertFalse(synchronized(store) { store.videoLogs.containsKey(removed.logId) })
        assertEquals("待剪辑(1)", works.findViewById<RadioButton>(R.id.djj_cb).text.toString())

        works.itemTitled("小微企业：今年还能享受哪些减税").performClick()
        // Putting the work back in the plan deletes its log and adds script 3 to the plan, leaving
        // the pending tab empty.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.add_item_tv).performClick()
        settle(2000)
        assertFalse(synchronized(store) { store.videoLogs.containsKey(replanned.logId) })
        assertTrue(3 in WorksSeeds.plan(store, account))
        assertEquals("待剪辑(0)", works.findViewById<RadioButton>(R.id.djj_cb).text.toString())
        // Visibility is read on the parent of empty_text, the container the screen shows.
        assertEquals(View.VISIBLE, works.findViewById<View>(R.id.empty_text).let { (it.parent as View).visibility })
    }

    @Test
    fun worksOfTheUsersOwnScriptsCannotJoinThePlan() {
        TestSession.signIn("13900000453")
        val account = synchronized(store) { store.accountFor("13900000453") }
        // The title is set inside the lock so the list reads it as the script's title.
        val own = synchronized(store) { store.newUserScript(account.id).apply { title = "我的口播稿" } }
        WorksSeeds.videoLog(store, account, own.id, 1, null, now)
        val works = openWorks()
        works.itemTitled("我的口播稿").performClick()
        val menu = ShadowDialog.getLatestDialog()
        // For a script of the user's own only removal is offered.
        assertEquals(View.GONE, menu.findViewById<View>(R.id.add_item_tv).visibility)
        assertEquals(View.VISIBLE, menu.findViewById<View>(R.id.remove_item_tv).visibility)
    }

    /** A failed digital-human work shows the backend's reason, and its retry starts the generation again. */
    @Test
    fun failedDigitalHumanWorkIsGeneratedAgain() {
        TestSession.signIn("13900000454")
        val account = synchronized(store) { store.accountFor("13900000454") }
        val task = WorksSeeds.digitalHumanTask(store, account, 59004, "FAILED", now)
        // The reason and the retry flag are changed under the store's lock before the list loads.
        synchronized(store) { task.errorMessage = "形象检测失败"; task.canRegenerate = 1 }
        val works = openWorks()
        val failed = works.items().getChildAt(0)
        assertEquals("形象检测失败", failed.findViewById<TextView>(R.id.generate_error_message_tv).text.toString())
        failed.findViewById<View>(R.id.retry_generate_tv).performClick()
        settle(300)
        // A new task id on the seeded task shows that the retry started a new generation on the
        // stub server.
        assertTrue(task.taskId != "task59004")
        // The row is read again after the refresh; its failure block is hidden.
        assertEquals(View.GONE, works.items().getChildAt(0).findViewById<View>(R.id.failed_content_ll).visibility)
    }
}
