/*
 * Robolectric tests for the popup that MainActivity can show when a user comes back to the app
 * after a first login. returnToHome signs in, sets the first_login flag and builds MainActivity.
 * It then waits until the home fragment's view model reports its info state as Success, and only
 * after that pauses and resumes the activity. The popup check therefore runs on a resume that
 * already has the account info. The first test dismisses the popup and checks that it is not shown
 * again. The second test spends a free use first and checks that no popup appears.
 */
package com.lorbezo.ai.ui.smartshootingediting

import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.lorbezo.ai.AppTestRunner
import com.lorbezo.ai.MainActivity
import com.lorbezo.ai.R
import com.lorbezo.ai.TestSession
import com.lorbezo.ai.network.UiState
import com.lorbezo.ai.settle
import com.lorbezo.ai.settleUntil
import com.lorbezo.ai.snapshot
import com.lorbezo.ai.ui.dialog.ShowPopLoginDialog
import com.lorbezo.ai.util.MMKVUtils
import com.lorbezo.stub.StubServer
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class FirstLoginPopupTest {
    /**
     * The stub server's shared store. The second test changes an account while holding the store's
     * monitor.
     */
    private val store = StubServer.shared().store

    /** Signs in as a first login, opens the app and comes back to it once the VIP info is in. */
    private fun returnToHome(phone: String): ActivityController<MainActivity> {
        TestSession.signIn(phone)
        MMKVUtils.put("first_login", true)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val home = controller.get().supportFragmentManager.findFragmentByTag("SmartShootingEditingFragment")!!
        // ViewModelProvider on the fragment returns the fragment's existing view model, so this
        // reads the state that the screen itself loaded.
        settleUntil { ViewModelProvider(home)[SmartShootingEditingViewModel::class.java].getInfoState().value is UiState.Success }
        // Pausing and then resuming stands in for leaving the app and coming back.
        controller.pause().resume()
        settle(200)
        return controller
    }

    @Test
    fun threeUnusedFreeUsesShowThePopupOnce() {
        val controller = returnToHome("13800031201")
        // The cast fails the test if the latest dialog is not the first-login popup.
        val popup = ShadowDialog.getLatestDialog() as ShowPopLoginDialog
        assertTrue(popup.isShowing)
        popup.snapshot("first-login-popup")
        popup.findViewById<View>(R.id.go_record_iv)!!.performClick()
        assertFalse(popup.isShowing)
        assertFalse(MMKVUtils.getBoolean("first_login"))
        controller.pause().resume()
        settle(200)
        // assertSame shows that the second resume opened no new dialog.
        assertSame(popup, ShadowDialog.getLatestDialog())
    }

    @Test
    fun noPopupOnceAFreeUseIsSpent() {
        // The use is spent before sign-in, so the account info the app loads already shows one
        // used time.
        synchronized(store) { store.accountFor("13800031301").usedTimes = 1 }
        returnToHome("13800031301")
        assertFalse(ShadowDialog.getLatestDialog() is ShowPopLoginDialog)
    }
}
