/*
 * Covers MaterialInfoAct, the script detail screen, against the shared test server. The tests
 * cover how content is shown, adding a script to and removing it from the shooting plan, and the
 * checks that run before shooting or starting a digital-human recording. Each test signs in its
 * own mobile and keeps its Store.Account in account, then edits that account directly to set free
 * uses, points or a customer category. An edit made before open changes what the screen loads; one
 * made after it changes only the next server answer. Dialogs are read and tapped through
 * ShadowDialog's latest dialog. The plan is read back from the server with a RecordService call.
 */
package com.lorbezo.ai.ui.material

import android.content.Intent
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.lorbezo.ai.AppTestRunner
import com.lorbezo.ai.R
import com.lorbezo.ai.TestSession
import com.lorbezo.ai.login.LoginActivity
import com.lorbezo.ai.bean.ScriptBean
import com.lorbezo.ai.network.NetworkClient
import com.lorbezo.ai.settle
import com.lorbezo.ai.snapshot
import com.lorbezo.ai.ui.digital.speach.DigitalHumanActivity
import com.lorbezo.ai.ui.record.RecordActivity
import com.lorbezo.ai.ui.record.RecordService
import com.lorbezo.ai.ui.vip.member.VipMemberActivity
import com.lorbezo.ai.viewWithText
import com.lorbezo.stub.Store
import com.lorbezo.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 14-16: script detail, plan checkbox, shooting and digital-human checks. */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MaterialInfoActTest {

    /**
     * Set only by signIn; the signed-out test never reads it.
     */
    private lateinit var account: Store.Account

    private fun signIn(mobile: String) {
        TestSession.signIn(mobile)
        // The account object the server answers from, so changing its fields alters later
        // responses without any API call.
        account = StubServer.shared().store.accountFor(mobile)
    }

    private fun open(id: Int): MaterialInfoAct {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MaterialInfoAct::class.java).putExtra("dataId", id)
        // The script id goes in the "dataId" extra, and the wait covers loading the detail.
        return Robolectric.buildActivity(MaterialInfoAct::class.java, intent).setup().get().also { settle(2000) }
    }

    /**
     * runBlocking runs the suspending plan call on the test thread and returns the ids of the
     * scripts in the plan.
     */
    private fun planIds(): List<Int> = runBlocking {
        NetworkClient.createService(RecordService::class.java).getRecorPlanList().data.list.map { it.id }
    }

    /** Taps the dialog button with this text (the dialog shown last). */
    private fun tapDialog(text: String) {
        // Throws if no dialog has a window or the text is missing, which fails the test.
        ShadowDialog.getLatestDialog().window!!.decorView.viewWithText(text).performClick()
        settle(500)
    }

    /**
     * Returns false instead of throwing when there is no dialog, it is no longer showing, or the
     * text is absent; runCatching turns viewWithText's failure into false, and == true turns a
     * null chain into false.
     */
    private fun dialogShows(text: String): Boolean =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
            ?.let { runCatching { it.viewWithText(text) }.isSuccess } == true

    @Test
    fun detailShowsScriptAndPlanCheckboxAddsAndRemoves() {
        signIn("13900001401")
        val act = open(1)
        act.snapshot("material-info")
        assertEquals("个税专项附加扣除：一分钟讲清怎么填", act.binding.tvMaterialTitle.text.toString())
        assertEquals("热点与政策 | 时事热点", act.binding.tvTab.text.toString())
        assertEquals(3, act.binding.llTagContainer.childCount)
        assertTrue(act.binding.tvMaterialInfo.text.startsWith("最近很多朋友问我"))
        // With free uses left, the shoot button is enabled.
        assertTrue(act.binding.btnGoTakePic.isEnabled)

        // The first click adds script 1 to the plan and switches the icon to icon_collect_down;
        // the second click removes it and switches back.
        act.binding.cbAddPlan.performClick()
        settle(1500)
        assertEquals(listOf(1), planIds())
        assertEquals("加入拍摄计划", ShadowToast.getTextOfLatestToast())
        assertEquals(R.mipmap.icon_collect_down, shadowOf(act.binding.cbAddPlan.drawable).createdFromResId)

        act.binding.cbAddPlan.performClick()
        settle(1500)
        assertEquals(emptyList<Int>(), planIds())
        assertEquals("移除拍摄计划", ShadowToast.getTextOfLatestToast())
        assertEquals(R.mipmap.icon_collect_nor, shadowOf(act.binding.cbAddPlan.drawable).createdFromResId)
    }

    @Test
    fun signedOutReaderIsSentToLoginByEveryAction() {
        // No signIn here, so there is no session and account is never read.
        val act = open(1)
        assertEquals("个税专项附加扣除：一分钟讲清怎么填", act.binding.tvMaterialTitle.text.toString())
        // nextStartedActivity consumes the intent it returns, so each button's check sees only the
        // intent that button started.
        for (button in listOf(act.binding.cbAddPlan, act.binding.btnGoTakePic, act.binding.btnDigitalHumanRecord)) {
            button.performClick()
            settle(500)
            assertEquals(LoginActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        }
        // The plan checkbox stays unchecked when the reader is sent to login.
        assertEquals(R.mipmap.icon_collect_nor, shadowOf(act.binding.cbAddPlan.drawable).createdFromResId)
    }

    @Test
    fun optimisingScriptHidesContentAndInvalidScriptKeepsIt() {
        signIn("13900001402")
        // library scripts 23 (status 3, being optimised) and 24 (status 4, no longer valid)
        val optimising = open(23)
        // A script being optimised shows no content and no shoot button.
        assertEquals("", optimising.binding.tvMaterialInfo.text.toString())
        assertEquals(View.GONE, optimising.binding.btnGoTakePic.visibility)
        assertTrue(dialogShows("文案优化中，敬请期待\n先去拍拍其他的"))
        // Confirming closes the screen with need_refresh in its result.
        tapDialog("确定")
        assertTrue(optimising.isFinishing)
        assertTrue(shadowOf(optimising).resultIntent.getBooleanExtra("need_refresh", false))

        // An invalid script keeps its content and shoot button but shows a dialog.
        val invalid = open(24)
        assertTrue(invalid.binding.tvMaterialInfo.text.startsWith("换季护理活动进行中"))
        assertEquals(View.VISIBLE, invalid.binding.btnGoTakePic.visibility)
        assertTrue(dialogShows("文案已失效"))
        // canShoot answers such a script with a status other than 0: its reason is shown, nothing opens
        invalid.binding.btnGoTakePic.performClick()
        settle(1500)
        assertEquals("文案已失效", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(invalid).nextStartedActivity)
    }

    @Test
    fun spentFreeUsesOpenTheMembershipDialogInsteadOfTheScript() {
        signIn("13900001403")
        // Used equals allowed, so no free uses remain; this is set before open, so the detail load
        // already shows the membership dialog.
        account.usedTimes = account.times.toLong()
        val act = open(1)
        assertEquals("", act.binding.tvMaterialInfo.text.toString())
        // With no free uses left, the shoot button is disabled.
        assertFalse(act.binding.btnGoTakePic.isEnabled)
        assertTrue(dialogShows("您的次数已用完，开通会员解锁拍摄"))
        tapDialog("去开通")
        assertEquals(VipMemberActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
    }

    @Test
    fun shootOpensRecordWithScriptUntilFreeUsesAreSpent() {
        signIn("13900001501")
        val act = open(2)
        act.binding.btnGoTakePic.performClick()
        settle(1500)
        val record = shadowOf(act).nextStartedActivity
        assertEquals(RecordActivity::class.java.name, record.component!!.className)
        // The script reaches RecordActivity as JSON in the "scriptBean" extra.
        val script = Gson().fromJson(record.getStringExtra("scriptBean"), ScriptBean::class.java)
        assertEquals(2, script.id)
        assertEquals("高温天气", script.title)

        // the last free use went elsewhere meanwhile: canShoot answers 1013020004
        account.usedTimes = account.times.toLong()
        act.binding.btnGoTakePic.performClick()
        settle(1500)
        assertTrue(dialogShows("您的次数已用完，开通会员解锁拍摄"))
        tapDialog("去开通")
        val vip = shadowOf(act).nextStartedActivity
        assertEquals(VipMemberActivity::class.java.name, vip.component!!.className)
        // The membership screen opens on its "advanced" plan.
        assertEquals("advanced", vip.getStringExtra(VipMemberActivity.EXTRA_VIP_MEMBER_TYPE))
    }

    @Test
    fun exclusiveVipMayNotShootOrRecordScriptsOfOtherCategories() {
        signIn("13900001502")
        // With customer category 1 the account counts as an exclusive VIP, and script 5 belongs to
        // another category.
        account.customerCategoryId = 1
        val act = open(5)
        act.binding.btnGoTakePic.performClick()
        settle(1500)
        assertEquals("您是专属VIP，请使用专属分类下的脚本", ShadowToast.getTextOfLatestToast())
        // Clearing the toasts makes the second assertion see a new toast, not the one from the
        // first tap.
        ShadowToast.reset()
        act.binding.btnDigitalHumanRecord.performClick()
        settle(1500)
        assertEquals("您是专属VIP，请使用专属分类下的脚本", ShadowToast.getTextOfLatestToast())
        // Neither action started any screen.
        assertNull(shadowOf(act).nextStartedActivity)
    }

    @Test
    fun digitalHumanRecordingNeedsMoreThanOneSparePoint() {
        signIn("13900001601")
        val act = open(3)
        // a new account has no points
        act.binding.btnDigitalHumanRecord.performClick()
        settle(1500)
        assertTrue(dialogShows("您的积分不足，解锁更多积分"))
        tapDialog("去充值")
        val vip = shadowOf(act).nextStartedActivity
        assertEquals("advanced", vip.getStringExtra(VipMemberActivity.EXTRA_VIP_MEMBER_TYPE))

        // 5 points with 4 used leaves 1 spare, which is refused.
        account.pointCount = 5
        account.usedPoint = 4
        act.binding.btnDigitalHumanRecord.performClick()
        settle(1500)
        assertTrue(dialogShows("您的积分不足，解锁更多积分"))
        assertNull(shadowOf(act).nextStartedActivity)

        // 3 used leaves 2 spare, which is enough to open the maker.
        account.usedPoint = 3
        act.binding.btnDigitalHumanRecord.performClick()
        settle(1500)
        val digital = shadowOf(act).nextStartedActivity
        assertEquals(DigitalHumanActivity::class.java.name, digital.component!!.className)
        // The maker receives the script's id and content, with inRecordPlan false.
        assertEquals(3, digital.getIntExtra("scriptId", 0))
        assertTrue(digital.getStringExtra("scriptContent")!!.startsWith("开小店、办小厂的老板注意了"))
        assertFalse(digital.getBooleanExtra("inRecordPlan", true))
    }

    @Test
    fun spentFreeUsesLeaveDigitalHumanRecordingToThePoints() {
        signIn("13900001602")
        val act = open(4)
        // Free uses are spent, but 2 unused points still let the digital-human recording open.
        account.usedTimes = account.times.toLong()
        account.pointCount = 2
        act.binding.btnDigitalHumanRecord.performClick()
        settle(1500)
        assertEquals(DigitalHumanActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
    }
}
