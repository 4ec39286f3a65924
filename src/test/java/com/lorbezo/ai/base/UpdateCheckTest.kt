/*
 * Checks the update prompt that BaseAppCompatActivity shows, using LoginActivity as the screen. A
 * test sets `latestVersion`, `minVersion` or `updateRemark` on the shared store, builds the
 * activity and waits for a dialog fragment tagged "update". An optional update can be cancelled
 * and queues an APK download through DownloadManager. A forced update (`minVersion` equal to the
 * latest) hides the close button, opens a "market:" link and stays shown. The once-per-process
 * flag is cleared before each test, and the store's versions are put back after it.
 */
package com.lorbezo.ai.base

import android.app.Application
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.lorbezo.ai.AppTestRunner
import com.lorbezo.ai.R
import com.lorbezo.ai.login.LoginActivity
import com.lorbezo.ai.settle
import com.lorbezo.ai.settleUntil
import com.lorbezo.ai.snapshot
import com.lorbezo.ai.ui.dialog.UpdateDialog
import com.lorbezo.ai.viewWithText
import com.lorbezo.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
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
class UpdateCheckTest {
    private val store = StubServer.shared().store
    private val versions = arrayOf(store.latestVersion, store.minVersion, store.updateRemark)

    @Before
    fun newProcess() {
        // each test is a fresh start of the app, before its once-per-process check
        BaseAppCompatActivity::class.java.getDeclaredField("hasCheckedUpdateInProcess")
            .apply { isAccessible = true }.setBoolean(null, false)
    }

    @After
    fun restoreVersions() {
        // Written while holding the store's lock, since the server reads these fields from its own
        // threads.
        synchronized(store) {
            store.latestVersion = versions[0]
            store.minVersion = versions[1]
            store.updateRemark = versions[2]
        }
    }

    /**
     * Gives null while no fragment tagged "update" has been added.
     */
    private fun updateDialogOn(activity: LoginActivity) =
        activity.supportFragmentManager.findFragmentByTag("update") as UpdateDialog?

    @Test
    fun normalUpdateDownloadsTheApkWithoutAMarket() {
        synchronized(store) {
            // `minVersion` keeps its earlier value, so this update is expected to be optional and
            // the dialog cancelable.
            store.latestVersion = "3.2.0"
            store.updateRemark = "修复已知问题"
        }
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        settleUntil { updateDialogOn(login) != null }
        val dialog = updateDialogOn(login)!!
        dialog.dialog!!.snapshot("update-normal")
        assertTrue(dialog.isCancelable)
        assertTrue(dialog.requireView().viewWithText("修复已知问题").isShown)
        dialog.requireView().viewWithText("立即更新").performClick()
        settle(200)
        // The first request queued with DownloadManager. Its URL is the store's `baseUrl` followed
        // by "files/app/update-3.2.0.apk".
        val request = shadowOf(login.getSystemService(DownloadManager::class.java)).getRequest(0)
        assertEquals(store.baseUrl + "files/app/update-3.2.0.apk", shadowOf(request).uri.toString())
        assertEquals("正在下载安装包，请稍等~", ShadowToast.getTextOfLatestToast())
        // Starting the download also dismisses the dialog.
        assertNull(updateDialogOn(login))
    }

    @Test
    fun forcedUpdateOpensTheMarketStaysAndIsCheckedOncePerProcess() {
        synchronized(store) {
            store.latestVersion = "3.2.0"
            store.minVersion = "3.2.0"
        }
        val app = ApplicationProvider.getApplicationContext<Application>()
        val market = ComponentName("com.xiaomi.market", "com.xiaomi.market.Details")
        // An activity that handles ACTION_VIEW "market:" URIs is registered here, so the app finds
        // a store to open. Without it, no activity would resolve the link.
        shadowOf(app.packageManager).addActivityIfNotPresent(market)
        shadowOf(app.packageManager).addIntentFilterForActivity(market, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("market")
        })
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        settleUntil { updateDialogOn(login) != null }
        val dialog = updateDialogOn(login)!!
        assertFalse(dialog.isCancelable)
        assertEquals(View.GONE, dialog.requireView().findViewById<View>(R.id.iv_close).visibility)
        dialog.requireView().viewWithText("立即更新").performClick()
        settle(200)
        val opened = shadowOf(app).nextStartedActivity
        assertEquals("market://details?id=${app.packageName}", opened.dataString)
        // The intent names the store's package, so it goes straight to that store.
        assertEquals("com.xiaomi.market", opened.`package`)
        // A forced dialog stays shown after the button is pressed.
        assertTrue(dialog.dialog!!.isShowing)
        // the next screen does not ask the server again
        val next = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        settle(1500)
        assertNull(updateDialogOn(next))
    }
}
