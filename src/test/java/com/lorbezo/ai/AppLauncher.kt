/*
 * Walks the app one activity at a time. launch builds the current intent's activity under
 * Robolectric, saves its screen and any new dialog, then takes the next started activity from the
 * activity's or the application's shadow. When nothing has been started yet, actAsNewUser performs
 * the one action that screen waits for, and launch waits until a start appears. The login step
 * looks up the puzzle answer in StubServer's store by captcha token and drives the seek bar with
 * dragTo.
 */
package com.lorbezo.ai

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.lorbezo.ai.login.LoginActivity
import com.lorbezo.ai.login.LoginCodeActivity
import com.lorbezo.ai.login.LoginViewModel
import com.lorbezo.ai.network.UiState
import com.lorbezo.ai.ui.dialog.UserAgentDialog
import com.lorbezo.ai.ui.mine.InterestPreferencesActivity
import com.lorbezo.lib.captcha.widget.BlockPuzzleDialog
import com.lorbezo.stub.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import com.lorbezo.lib.captcha.R as CaptchaR

/**
 * Not a test: runs the app under Robolectric as its launcher icon would, against the backend
 * stand-in, follows each activity it starts, prints their names and saves each screen (and a
 * dialog over it) as target/screens/<n>-<Activity>.png. A new user agrees to the user agreement,
 * signs in with [NEW_USER] (puzzle, SMS code read back from the stand-in) and skips the preferences.
 *
 *   mvn test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 *       [-Dlaunch.activity=com.lorbezo.ai.ui.material.MaterialActivity]
 *       [-Dlaunch.extras=key=value,key2=value2]   string extras for that activity
 *       [-Dlaunch.phone=13800000000]              start signed in as this phone number
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppLauncher {
    private val store = StubServer.shared().store

    @Test
    fun launch() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Sign-in happens before any activity is built, so the first screen already starts signed
        // in.
        System.getProperty("launch.phone")?.let { TestSession.signIn(it) }
        // launch.activity replaces the launcher intent; if neither source yields an intent, the
        // loop does not run.
        var intent: Intent? = System.getProperty("launch.activity")
            ?.let { Intent().setClassName(app, it) }
            ?: app.packageManager.getLaunchIntentForPackage(app.packageName)
        // Entries without = are dropped, and the value is everything after the first =, so a=b=c
        // adds extra a with value b=c.
        System.getProperty("launch.extras")?.split(',')?.filter { '=' in it }?.forEach {
            intent?.putExtra(it.substringBefore('='), it.substringAfter('='))
        }
        var step = 0
        var lastDialog: Dialog? = null
        while (intent != null && step < MAX_SCREENS) {
            step++
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<out Activity>
            println("screen $step: ${type.name}")
            // setup takes the activity through create, start and resume before its screen is
            // saved.
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            settle(4000)
            val name = "$step-${type.simpleName}"
            save(activity.window.decorView.rootView, name)
            // a dialog left over from a finished screen is not this one's
            val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it !== lastDialog }
            // Keeping the previous dialog when none is new stops a dialog that is still showing
            // from being saved again on the next screen.
            lastDialog = dialog ?: lastDialog
            dialog?.window?.let { save(it.decorView, "$name-dialog") }
            // Peeking leaves the started intent in place; starts made through the application
            // context are recorded on the application's shadow, so both are checked.
            val next = { shadowOf(activity).peekNextStartedActivity() ?: shadowOf(app).peekNextStartedActivity() }
            if (next() == null && actAsNewUser(activity, dialog)) settleUntil { next() != null }
            // Unlike the peek above, this removes the intent, so each start is followed once.
            intent = shadowOf(activity).nextStartedActivity ?: shadowOf(app).nextStartedActivity
        }
    }

    /** What a new user does where a screen waits for them; false where there is nothing to do. */
    private fun actAsNewUser(activity: Activity, dialog: Dialog?): Boolean {
        when {
            // Branch order matters: the activity checks come first, so the dialog branch only runs
            // on other screens.
            activity is LoginActivity -> {
                activity.binding.phoneEt.setText(NEW_USER)
                activity.binding.loginCb.isChecked = true
                activity.binding.loginBtn.performClick()
                val state = ViewModelProvider(activity)[LoginViewModel::class.java].captchaGetState
                settleUntil { state.value is UiState.Success }
                // Without a token there is no answer to look up, so the screen counts as having
                // nothing to do.
                val token = (state.value as? UiState.Success)?.data?.data?.repData?.token ?: return false
                val puzzle = ShadowDialog.getLatestDialog() as BlockPuzzleDialog
                settle(500)
                save(puzzle.window!!.decorView, "login-puzzle")
                // The store is locked while the answer for this token is read.
                dragTo(puzzle, synchronized(store) { store.captchas.getValue(token).x })
            }
            activity is LoginCodeActivity -> {
                activity.binding.pwdEt.setText(synchronized(store) { store.smsCodeFor(NEW_USER) } ?: return false)
                activity.binding.loginBtn.performClick()
            }
            activity is InterestPreferencesActivity -> {
                val skip = activity.window.decorView.descendants().filterIsInstance<RootForTest>()
                    .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
                    .firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "跳过" } }
                    ?: return false
                // Merging folds child text into the clickable node, so the node found by its 跳过
                // text also carries OnClick.
                skip.config.getOrNull(SemanticsActions.OnClick)?.action?.invoke() ?: return false
            }
            dialog is UserAgentDialog -> dialog.window!!.decorView.viewWithText("同意").performClick()
            else -> return false
        }
        return true
    }

    /** Drags the puzzle's slider so the piece lands [x] image pixels from the left. */
    private fun dragTo(puzzle: BlockPuzzleDialog, x: Int) {
        fun imageWidth(id: Int) = (puzzle.findViewById<ImageView>(id).drawable as BitmapDrawable).bitmap.width
        // travel is in bitmap pixels because DragImageView maps progress onto cover width minus
        // piece width, so going a fraction x / travel along the track puts the piece at x.
        val travel = imageWidth(CaptchaR.id.drag_iv_cover) - imageWidth(CaptchaR.id.drag_iv_block)
        val bar = puzzle.findViewById<SeekBar>(CaptchaR.id.drag_sb)
        // For example, cover 310 and piece 47 give travel 263; on a 600 px bar with 30 px padding
        // on each side, x 131 puts the touch at 30 + 540 * 131 / 263 ≈ 299.
        val at = bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * x.toFloat() / travel
        val t = SystemClock.uptimeMillis()
        // Down at the left edge, then move and up at the target; the up event ends tracking, which
        // is when DragImageView reports the position.
        for ((action, ax) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to at, MotionEvent.ACTION_UP to at)) {
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, ax, bar.height / 2f, 0))
        }
    }

    private fun save(view: View, name: String) {
        view.savePng(name)?.let { println("  saved $it") }
    }

    companion object {
        private const val MAX_SCREENS = 8
        private const val NEW_USER = "13900000001"
    }
}
