/*
 * Drives the phone login flow against StubServer: the phone screen, the slider-puzzle captcha
 * dialog, the SMS code screen and the screen that follows. The helpers must run in order:
 * requestCode opens LoginActivity and waits for a captcha token, dragPuzzle reads that token's
 * hole position from the server's store and drags the slider there, and codeScreen takes the
 * started LoginCodeActivity intent and builds it. The tests take the hole position and the SMS
 * code straight from the store, always inside synchronized(store), and compare saved tokens and
 * flags with the store's account. Some steps take screenshots with snapshot under fixed names.
 */
package com.lorbezo.ai.login

import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.SeekBar
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import com.lorbezo.ai.AppTestRunner
import com.lorbezo.ai.MainActivity
import com.lorbezo.ai.network.SharedPrefTokenManager
import com.lorbezo.ai.network.UiState
import com.lorbezo.ai.settle
import com.lorbezo.ai.settleUntil
import com.lorbezo.ai.snapshot
import com.lorbezo.ai.ui.mine.InterestPreferencesActivity
import com.lorbezo.ai.util.MMKVUtils
import com.lorbezo.lib.captcha.widget.BlockPuzzleDialog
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
import com.lorbezo.lib.captcha.R as CaptchaR

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LoginFlowTest {
    /**
     * The store is shared with the server's request threads, so every read and write here takes
     * its lock.
     */
    private val store = StubServer.shared().store

    /** The phone screen after typing [phone], ticking the agreement and asking for a code. */
    private fun requestCode(phone: String): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.binding.phoneEt.setText(phone)
        login.binding.loginCb.isChecked = true
        login.binding.loginBtn.performClick()
        // The captcha token appears once the captcha-get state turns to Success, which is also
        // when the puzzle dialog is shown.
        settleUntil { puzzleToken(login) != null }
        return login
    }

    private fun puzzleToken(screen: ComponentActivity): String? {
        // ViewModelProvider scoped to the activity returns the same LoginViewModel instance the
        // screen itself uses, so this reads the screen's live state.
        val state = ViewModelProvider(screen)[LoginViewModel::class.java].captchaGetState.value
        // Null while loading, on error, or when any level of the response lacks a token.
        return (state as? UiState.Success)?.data?.data?.repData?.token
    }

    /** Drags the slider of the shown puzzle onto the hole, or 30 image pixels beside it. */
    private fun dragPuzzle(screen: ComponentActivity, miss: Boolean = false) {
        val dialog = ShadowDialog.getLatestDialog() as BlockPuzzleDialog
        // The store keys captchas by token; the !! fails the test if no puzzle has been issued
        // yet.
        val hole = synchronized(store) { store.captchas.getValue(puzzleToken(screen)!!).x }
        // A miss lands 30 image pixels away, toward the side with room: a hole at 150 gives a
        // target of 120, a hole at 40 gives 70.
        val target = if (!miss) hole else if (hole > 130) hole - 30 else hole + 30
        fun imageWidth(id: Int) = (dialog.findViewById<ImageView>(id).drawable as BitmapDrawable).bitmap.width
        // travel is how far the block can move across the cover image in bitmap pixels, the range
        // the hole's x lies in.
        val travel = imageWidth(CaptchaR.id.drag_iv_cover) - imageWidth(CaptchaR.id.drag_iv_block)
        val bar = dialog.findViewById<SeekBar>(CaptchaR.id.drag_sb)
        // Maps the image x onto the bar's track: with 10 px padding on each side, a 300 px bar, a
        // travel of 260 and a target of 130, x = 10 + 280 × 0.5 = 150.
        val x = bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * target.toFloat() / travel
        val y = bar.height / 2f
        val t = SystemClock.uptimeMillis()
        // Down at the bar's left edge, a move to x and an up at x, all with one timestamp; the up
        // is what submits the drag.
        for ((action, at) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to x, MotionEvent.ACTION_UP to x)) {
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, at, y, 0))
        }
    }

    private fun codeScreen(login: LoginActivity): LoginCodeActivity {
        // Waits for a started activity with peek first, then consumes it with nextStartedActivity.
        settleUntil { shadowOf(login).peekNextStartedActivity() != null }
        val intent = shadowOf(login).nextStartedActivity
        assertEquals(LoginCodeActivity::class.java.name, intent.component!!.className)
        // The settle after setup lets the code screen fill in its texts and start its countdown
        // before any check.
        return Robolectric.buildActivity(LoginCodeActivity::class.java, intent).setup().get().also { settle(1000) }
    }

    @Test
    fun firstSignInGoesThroughPuzzleAndCodeToPreferences() {
        val phone = "13800030201"
        val login = requestCode(phone)
        login.snapshot("login-phone")
        // the server asks for the puzzle before it sends a code
        val puzzle = ShadowDialog.getLatestDialog() as BlockPuzzleDialog
        assertTrue(puzzle.isShowing)
        puzzle.snapshot("login-puzzle")
        dragPuzzle(login)
        val code = codeScreen(login)
        // The phone number is shown with its middle four digits masked.
        assertEquals("验证码已发送至 138****0201", code.binding.codeTv.text.toString())
        // Any of 50–59 seconds is accepted, as a little time may pass before the text is read.
        assertTrue(code.binding.countdownTv.text.matches(Regex("5\\d秒后重新发送")))
        code.snapshot("login-code")
        code.binding.pwdEt.setText(synchronized(store) { store.smsCodeFor(phone) })
        code.binding.loginBtn.performClick()
        settleUntil { shadowOf(code).peekNextStartedActivity() != null }
        // The extra settle after the peek lets the sign-in broadcast reach the phone screen, which
        // is checked below to be finishing.
        settle(200)
        val next = shadowOf(code).nextStartedActivity
        assertEquals(InterestPreferencesActivity::class.java.name, next.component!!.className)
        assertEquals("login", next.getStringExtra("entry_type"))
        val account = synchronized(store) { store.accountFor(phone) }
        assertEquals(account.accessToken, SharedPrefTokenManager.getAccessToken())
        assertEquals(account.refreshToken, SharedPrefTokenManager.getRefreshToken())
        // The signed-in account's id and first-login flag are saved to MMKV.
        assertEquals(account.id, MMKVUtils.getInt("user_id"))
        assertTrue(MMKVUtils.getBoolean("first_login"))
        // the phone screen closes on the sign-in broadcast
        assertTrue(login.isFinishing)
    }

    @Test
    fun codeButtonNeedsElevenDigitsAndTheAgreement() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Ten digits keep the button disabled.
        login.binding.phoneEt.setText("1380003030")
        assertFalse(login.binding.loginBtn.isEnabled)
        // A twelfth digit shows a toast and is cut off, leaving the first eleven, which enables
        // the button.
        login.binding.phoneEt.setText("138000303011")
        assertEquals("最多输入11位手机号", ShadowToast.getTextOfLatestToast())
        assertEquals("13800030301", login.binding.phoneEt.text.toString())
        assertTrue(login.binding.loginBtn.isEnabled)
        // unticked, the button asks for the agreement instead of sending
        login.binding.loginBtn.performClick()
        settle(500)
        val overlay = login.binding.dialogUseragreeLayout
        assertTrue(overlay.loginDialogCl.isShown)
        // No captcha dialog was opened; the agreement overlay comes first.
        assertNull(ShadowDialog.getLatestDialog())
        login.snapshot("login-agreement")
        // Agreeing ticks the checkbox and hides the overlay, but sends no code request by itself.
        overlay.dialogAgreeBtn.performClick()
        assertTrue(login.binding.loginCb.isChecked)
        assertFalse(overlay.loginDialogCl.isShown)
    }

    @Test
    fun missedPuzzleFailsAndBringsANewOne() {
        val login = requestCode("13800030401")
        val first = puzzleToken(login)
        // A missed drag makes the server issue a new puzzle, seen as a token different from the
        // first.
        dragPuzzle(login, miss = true)
        settleUntil { puzzleToken(login).let { it != null && it != first } }
        // No code screen is started after the miss.
        assertNull(shadowOf(login).nextStartedActivity)
        assertNotEquals(first, puzzleToken(login))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        dragPuzzle(login)
        codeScreen(login)
    }

    @Test
    fun wrongCodeStaysAndAReturningUserGoesToMain() {
        val phone = "13800030501"
        // Marked as a returning user before the code is requested, so a correct code leads to
        // MainActivity.
        synchronized(store) { store.accountFor(phone).firstLogin = false }
        val login = requestCode(phone)
        dragPuzzle(login)
        val code = codeScreen(login)
        val right = synchronized(store) { store.smsCodeFor(phone)!! }
        val toasts = ShadowToast.shownToastCount()
        // Picks a code that always differs from the right one, whatever the right one is.
        code.binding.pwdEt.setText(if (right == "000000") "111111" else "000000")
        code.binding.loginBtn.performClick()
        // Waits on the toast count, not the toast text, so an older toast with the same text
        // cannot pass the check.
        settleUntil { ShadowToast.shownToastCount() > toasts }
        assertEquals("登录失败，验证码不正确", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(code).nextStartedActivity)
        assertFalse(code.isFinishing)
        code.binding.pwdEt.setText(right)
        code.binding.loginBtn.performClick()
        settleUntil { shadowOf(code).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(code).nextStartedActivity.component!!.className)
        assertFalse(MMKVUtils.getBoolean("first_login"))
    }

    @Test
    fun codeIsResentThroughANewPuzzleOnceTheCountdownEnds() {
        val phone = "13800031501"
        val login = requestCode(phone)
        dragPuzzle(login)
        val code = codeScreen(login)
        // while counting down, the resend text does nothing
        code.binding.countdownTv.performClick()
        settle(500)
        // The code screen has its own LoginViewModel and no captcha state, so a click during the
        // countdown requests no puzzle.
        assertNull(puzzleToken(code))
        // Sixty seconds of looper time run the countdown to its end.
        settle(60_000)
        assertEquals("重新发送", code.binding.countdownTv.text.toString())
        code.binding.countdownTv.performClick()
        // Resending goes through a new puzzle on the code screen itself.
        settleUntil { puzzleToken(code) != null }
        val toasts = ShadowToast.shownToastCount()
        dragPuzzle(code)
        settleUntil { ShadowToast.shownToastCount() > toasts }
        // A solved resend puzzle shows a success toast and restarts the countdown, and the newest
        // code from the store then signs in.
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast())
        assertTrue(code.binding.countdownTv.text.matches(Regex("5\\d秒后重新发送")))
        code.binding.pwdEt.setText(synchronized(store) { store.smsCodeFor(phone) })
        code.binding.loginBtn.performClick()
        settleUntil { shadowOf(code).peekNextStartedActivity() != null }
        assertEquals(InterestPreferencesActivity::class.java.name, shadowOf(code).nextStartedActivity.component!!.className)
    }
}
