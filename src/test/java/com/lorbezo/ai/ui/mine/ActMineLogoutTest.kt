/*
 * Checks account deletion reached from the settings screen. The confirm button is unlocked only by
 * the agreement checkbox, and it opens a dialog. That dialog either deletes the account on the
 * server and signs out to the login screen, or cancels and leaves everything as it was. Whether
 * the account survived is read back by its id from the stub server's store.
 */
package com.lorbezo.ai.ui.mine

import android.view.View
import android.widget.CheckBox
import com.lorbezo.ai.AppTestRunner
import com.lorbezo.ai.R
import com.lorbezo.ai.TestSession
import com.lorbezo.ai.login.LoginActivity
import com.lorbezo.ai.settle
import com.lorbezo.ai.snapshot
import com.lorbezo.ai.util.AccountUtil
import com.lorbezo.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ActMineLogoutTest {

    private val store = StubServer.shared().store

    /** Settings -> 注销账号. */
    private fun openFromSettings(): ActMineLogout {
        // The settings screen is started only to capture the intent its delete row fires; that
        // intent then launches the deletion page with whatever extras settings puts on it.
        val settings = Robolectric.buildActivity(ActMineSetting::class.java).setup().get()
        settings.findViewById<View>(R.id.rl_logout).performClick()
        return Robolectric.buildActivity(ActMineLogout::class.java, shadowOf(settings).nextStartedActivity).setup().get()
    }

    @Test
    fun confirmedDeletionRemovesTheAccountAndSignsOut() {
        // The id is kept for the end: accountFor on the same phone yields a different id only if
        // the old record was removed.
        val id = TestSession.signIn("13900000481")
        val page = openFromSettings()
        val confirm = page.findViewById<View>(R.id.btn_confirm)
        assertFalse(confirm.isEnabled)
        page.findViewById<CheckBox>(R.id.cb_logout).isChecked = true
        assertTrue(confirm.isEnabled)
        page.snapshot("mine-logout")
        confirm.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.cancel_tv).performClick()   // the left button: 确认
        // Two seconds let the delete request reach the stub server and its answer come back before
        // the toast and the sign-out are checked.
        settle(2000)
        assertEquals("账号注销成功", ShadowToast.getTextOfLatestToast())
        assertFalse(AccountUtil.isLogin())
        assertEquals(LoginActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
        assertTrue(page.isFinishing)
        // the phone number signs up anew
        assertNotEquals(id, synchronized(store) { store.accountFor("13900000481").id })
    }

    @Test
    fun cancellingKeepsTheAccount() {
        val id = TestSession.signIn("13900000482")
        val page = openFromSettings()
        page.findViewById<CheckBox>(R.id.cb_logout).isChecked = true
        page.findViewById<View>(R.id.btn_confirm).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.sure_tv).performClick()   // 取消
        settle(1000)
        assertTrue(AccountUtil.isLogin())
        // No activity was started, so the page did not route to the login screen.
        assertNull(shadowOf(page).nextStartedActivity)
        assertEquals(id, synchronized(store) { store.accountFor("13900000482").id })
    }
}
