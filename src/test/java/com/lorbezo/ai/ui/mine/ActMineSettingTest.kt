/*
 * Exercises the settings screen for signed-in and signed-out users. For a signed-in user, the
 * agreement and licence rows open WebActivity with their titles, feedback only shows a toast, and
 * the update check reports the current version. Sign-out then clears the session and goes to
 * login. A signed-out user sees neither the sign-out button nor the delete row.
 */
package com.lorbezo.ai.ui.mine

import android.view.View
import com.lorbezo.ai.AppTestRunner
import com.lorbezo.ai.R
import com.lorbezo.ai.TestSession
import com.lorbezo.ai.login.LoginActivity
import com.lorbezo.ai.settle
import com.lorbezo.ai.snapshot
import com.lorbezo.ai.ui.home.WebActivity
import com.lorbezo.ai.util.AccountUtil
import com.lorbezo.ai.util.MMKVUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ActMineSettingTest {

    @Test
    fun pagesUpdateCheckAndSignOut() {
        TestSession.signIn("13900000471")
        val page = Robolectric.buildActivity(ActMineSetting::class.java).setup().get()
        page.snapshot("mine-setting")
        val shadow = shadowOf(page)
        val pages = mapOf(
            R.id.rl_setting_user_agreement to "用户协议",
            R.id.rl_privacy_agreement to "隐私协议",
            R.id.rl_fonts_license to "开源字体许可",
        )
        // Each click starts exactly one activity, so reading nextStartedActivity right after it
        // pairs each row with its own intent.
        for ((row, title) in pages) {
            page.findViewById<View>(row).performClick()
            val web = shadow.nextStartedActivity
            assertEquals(WebActivity::class.java.name, web.component!!.className)
            assertEquals(title, web.getStringExtra("title"))
        }
        page.findViewById<View>(R.id.rl_feedback).performClick()
        assertEquals("我的客服", ShadowToast.getTextOfLatestToast())

        page.findViewById<View>(R.id.rl_update).performClick()
        // The update check answers asynchronously; afterwards the row must be enabled again so it
        // can be tapped a second time.
        settle(2000)
        assertEquals("当前版本3.1.6，已为最新", ShadowToast.getTextOfLatestToast())
        assertEquals(true, page.findViewById<View>(R.id.rl_update).isEnabled)

        page.findViewById<View>(R.id.btn_confirm).performClick()
        assertFalse(AccountUtil.isLogin())
        // The stored user id is gone, so the read falls back to the -1 default passed in.
        assertEquals(-1, MMKVUtils.getInt("user_id", -1))
        assertEquals(LoginActivity::class.java.name, shadow.nextStartedActivity.component!!.className)
    }

    @Test
    fun signedOutUsersHaveNoSignOutOrDeleteRow() {
        val page = Robolectric.buildActivity(ActMineSetting::class.java).setup().get()
        // The sign-out button is INVISIBLE and keeps its space in the layout, while the delete row
        // is GONE and takes none.
        assertEquals(View.INVISIBLE, page.findViewById<View>(R.id.btn_confirm).visibility)
        assertEquals(View.GONE, page.findViewById<View>(R.id.rl_logout).visibility)
    }
}
