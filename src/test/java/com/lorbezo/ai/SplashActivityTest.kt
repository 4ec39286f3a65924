/*
 * Exercises SplashActivity's agreement dialog and where the splash leads next. Without a stored
 * agreement flag the splash shows UserAgentDialog. Agreeing stores `userAgentAgree` = 1 and opens
 * LoginActivity, while disagreeing ends the process. A signed-in user is sent to MainActivity
 * after a token refresh, whether or not that refresh succeeds. The tests take accounts and tokens
 * from the shared StubServer store and use `settle` so the config and refresh requests get their
 * answers.
 */
package com.lorbezo.ai

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import com.lorbezo.ai.login.LoginActivity
import com.lorbezo.ai.network.SharedPrefTokenManager
import com.lorbezo.ai.ui.dialog.UserAgentDialog
import com.lorbezo.ai.util.MMKVUtils
import com.lorbezo.stub.StubServer
import com.tencent.mmkv.MMKV
import java.security.Permission
import org.junit.Assert.assertEquals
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

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SplashActivityTest {
    private val store = StubServer.shared().store

    /**
     * Waits 1500 ms of app time before reading the latest dialog. The cast throws if that dialog
     * is not the agreement dialog, for example when the agreement was already stored.
     */
    private fun agreementDialog(): Pair<SplashActivity, UserAgentDialog> {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        settle(1500)
        return splash to ShadowDialog.getLatestDialog() as UserAgentDialog
    }

    @Test
    fun firstRunAgreementOpensLogin() {
        val (splash, dialog) = agreementDialog()
        // the system config reached SysConfigManager, which keeps it
        assertTrue(MMKVUtils.getString("sys_config_info").contains("\"agentSwitch\":1"))
        assertTrue(dialog.isShowing)
        dialog.snapshot("splash-agreement")
        // the agreement link opens its page in the app, as a tap reaches the first span under it
        val content = dialog.findViewById<TextView>(R.id.tv_content)!!
        val text = content.text as Spanned
        // With start equal to end, `getSpans` returns the clickable spans covering the first
        // character of the link text. Calling `onClick` on the first one acts as a tap there
        // would.
        text.getSpans(text.indexOf("《用户协议》"), text.indexOf("《用户协议》"), ClickableSpan::class.java)[0].onClick(content)
        assertEquals("http://app-docs.example/app/agreement_user.html", shadowOf(splash).nextStartedActivity.getStringExtra("url"))
        // The button is found by its exact, shown label.
        dialog.window!!.decorView.viewWithText("同意").performClick()
        // 1 means agreed; 0 is the default when nothing has been stored.
        assertEquals(1, MMKV.defaultMMKV().getInt("userAgentAgree", 0))
        assertEquals(LoginActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun leavingTheSplashEarlyOpensNothing() {
        // With the agreement stored, the splash skips the dialog and would go straight on to its
        // next screen.
        MMKV.defaultMMKV().putInt("userAgentAgree", 1)
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        controller.get().finish()
        // The activity is finished and destroyed before app time runs, so any delayed navigation
        // fires only afterwards. The null check below shows that the delayed navigation opens
        // nothing once the activity is gone.
        controller.pause().stop().destroy()
        settle(1500)
        assertNull(shadowOf(controller.get()).nextStartedActivity)
    }

    @Test
    fun disagreeEndsTheApp() {
        val (_, dialog) = agreementDialog()
        var status: Int? = null
        val previous = System.getSecurityManager()
        // `checkPermission` does nothing, so every other permission, including putting the old
        // manager back, is allowed. `checkExit` records the status and throws, which stops
        // `System.exit` before the JVM ends.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(code: Int) {
                status = code
                throw SecurityException("exit $code")
            }
        })
        try {
            dialog.window!!.decorView.viewWithText("不同意").performClick()
        } finally {
            // The earlier manager is restored in `finally`, so the next tests run without this one
            // even if the click throws.
            System.setSecurityManager(previous)
        }
        // -1 is the status the app passes to exit.
        assertEquals(-1, status)
        assertEquals(0, MMKV.defaultMMKV().getInt("userAgentAgree", 0))
    }

    @Test
    fun signedInUserIsRefreshedIntoMainEvenWhenRefreshFails() {
        TestSession.signIn("13800030101")
        val oldRefresh = SharedPrefTokenManager.getRefreshToken()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // `peek` leaves the started intent in place for `nextStartedActivity` to take on the next
        // line.
        settleUntil { shadowOf(splash).peekNextStartedActivity() != null }
        val main = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // Masking with both flags compares only those two bits. Any other flags on the intent do
        // not affect the check, and leaving out either flag fails it.
        val clearTask = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        assertEquals(clearTask, main.flags and clearTask)
        // Store calls are made while holding the store's lock, as the other callers here do, since
        // the server works on it from its own threads.
        val account = synchronized(store) { store.accountFor("13800030101") }
        assertNotEquals(oldRefresh, SharedPrefTokenManager.getRefreshToken())
        assertEquals(account.refreshToken, SharedPrefTokenManager.getRefreshToken())
        assertEquals(account.accessToken, SharedPrefTokenManager.getAccessToken())

        // a refused refresh keeps the stored tokens and still opens the main screen
        synchronized(store) { store.revokeTokens(account) }
        val again = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        settleUntil { shadowOf(again).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
        assertEquals(account.refreshToken, SharedPrefTokenManager.getRefreshToken())
    }
}
