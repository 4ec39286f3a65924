/*
 * One Robolectric test that follows a planned script from the shooting plan list into
 * MaterialInfoAct and back. Before the list opens, script 6 is added to the plan through the
 * material service, so the list shows it. A click on its row starts the detail for a result. The
 * test then builds that detail from the same intent, clicks the add-plan checkbox to take the
 * script off the plan, and hands the detail's result intent back to the list. The list then shows
 * its empty-task text.
 */
package com.lorbezo.ai.ui.shootingplan

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import com.lorbezo.ai.AppTestRunner
import com.lorbezo.ai.R
import com.lorbezo.ai.TestSession
import com.lorbezo.ai.bean.IDBean
import com.lorbezo.ai.network.NetworkClient
import com.lorbezo.ai.settle
import com.lorbezo.ai.snapshot
import com.lorbezo.ai.ui.material.MaterialInfoAct
import com.lorbezo.ai.ui.material.MaterialService
import com.lorbezo.ai.viewWithText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The shooting plan list, reloaded on return from a script. */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ShootingPlanActivityTest {

    @Test
    fun planListsScriptsAndReloadsAfterOneIsRemovedInItsDetail() {
        TestSession.signIn("13900004401")
        // The call runs inside runBlocking so that the plan entry exists before the activity first
        // loads its list.
        runBlocking { NetworkClient.createService(MaterialService::class.java).addRecordPlan(IDBean(id = 6)) }
        val plan = Robolectric.buildActivity(ShootingPlanActivity::class.java).setup().get()
        settle(2000)
        plan.snapshot("shooting-plan")
        val root = plan.window.decorView
        val list = plan.findViewById<RecyclerView>(R.id.recyclerView)
        list.findContainingItemView(list.viewWithText("夏季爆款饮品：成本不到三块"))!!.performClick()
        // The detail has to be started for a result. receiveResult below can only answer a request
        // that was recorded this way.
        val open = shadowOf(plan).nextStartedActivityForResult
        assertEquals(MaterialInfoAct::class.java.name, open.intent.component!!.className)
        assertTrue(open.intent.getBooleanExtra("fromNeedRecord", false))
        // The -1 default makes a missing dataId extra fail.
        assertEquals(6, open.intent.getIntExtra("dataId", -1))

        // in the detail the script leaves the plan; back on the list it is gone
        val detail = Robolectric.buildActivity(MaterialInfoAct::class.java, open.intent).setup().get()
        settle(2000)
        // In a detail opened with fromNeedRecord, this checkbox takes the script off the plan.
        detail.findViewById<android.view.View>(R.id.cb_add_plan).performClick()
        settle(1500)
        detail.finish()
        // The result goes back under the same intent that started the detail. This is what makes
        // the list reload.
        shadowOf(plan).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(detail).resultIntent)
        settle(2000)
        assertTrue(root.viewWithText("暂无任务").isShown)
    }
}
