/*
 * Robolectric tests open PlayerActivity directly with an "output" file and a "logId". signInAs
 * stores the account's screenshot setting on the stub server, signs in and lets MineFragment load
 * the user before the player is built. One test plays a composed work, saves it to the gallery and
 * deletes it, checking FLAG_SECURE, the MediaStore insert, the server log and the result intent.
 * The other covers a player with no record and one with no file.
 */
package com.lorbezo.ai.ui.record

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.test.core.app.ApplicationProvider
import com.lorbezo.ai.AppTestRunner
import com.lorbezo.ai.R
import com.lorbezo.ai.TestSession
import com.lorbezo.ai.settle
import com.lorbezo.ai.snapshot
import com.lorbezo.ai.ui.mine.MineFragment
import com.lorbezo.stub.StubServer
import com.lorbezo.stub.WorksSeeds
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** PlayerActivity: nothing in the app starts it, so it is opened directly with the extras it reads. */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PlayerActivityTest {

    private val store = StubServer.shared().store
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * Writes 4096 bytes counting 0 to 255 over and over (index 300 becomes 44), so the file exists
     * to be saved and deleted.
     */
    private fun result(): File = File(app.filesDir, "edit/result.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(4096) { it.toByte() }) }

    /**
     * A null output puts a null "output" string into the intent, the case the second test checks
     * for its toast.
     */
    private fun open(output: File?, logId: Int) = Robolectric.buildActivity(
        PlayerActivity::class.java,
        Intent(app, PlayerActivity::class.java).putExtra("output", output?.path).putExtra("logId", logId)
    ).setup().get()

    /** Signs in and lets the Mine tab load the user, as the app stores it. */
    private fun signInAs(mobile: String, disableScreenshot: Boolean): Int {
        // The flag is set before sign-in so the user that MineFragment loads already carries it.
        val account = synchronized(store) { store.accountFor(mobile).also { it.disableScreenshot = disableScreenshot } }
        TestSession.signIn(mobile)
        // The fragment's host is a throwaway activity; the 2 s settle lets the user request
        // finish.
        Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
            .supportFragmentManager.beginTransaction().add(android.R.id.content, MineFragment()).commitNow()
        settle(2000)
        return account.id
    }

    @Test
    fun resultIsPlayedSavedAndDeleted() {
        signInAs("13900000571", disableScreenshot = true)
        val account = synchronized(store) { store.accountFor("13900000571") }
        val log = WorksSeeds.videoLog(store, account, 1, 2, "composed", System.currentTimeMillis())
        val video = result()
        val player = open(video, log.logId)
        // the user turned screen capture off
        assertTrue(player.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        // playback starts once the surface exists
        val surface = player.findViewById<SurfaceView>(R.id.player_view)
        // The fake holder has no real surface, so each registered callback is told the surface
        // exists.
        shadowOf(surface).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(surface.holder) }
        settle(500)
        player.snapshot("player")

        player.findViewById<View>(R.id.save_album_btn).performClick()
        assertEquals("视频已保存至相册", ShadowToast.getTextOfLatestToast())
        // The last insert on the app's content resolver is the gallery row for the saved video.
        val saved = shadowOf(app.contentResolver).insertStatements.last()
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, saved.uri)
        assertEquals("result.mp4", saved.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))

        player.findViewById<View>(R.id.iv_delete).performClick()
        // Delete asks first; sure_tv confirms it.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.sure_tv).performClick()
        settle(2000)
        assertFalse(synchronized(store) { store.videoLogs.containsKey(log.logId) })
        assertFalse(video.exists())
        // The result carries RESULT_OK and "delete" = true for the screen that started the player.
        assertEquals(Activity.RESULT_OK, shadowOf(player).resultCode)
        assertTrue(shadowOf(player).resultIntent.getBooleanExtra("delete", false))
        assertTrue(player.isFinishing)
    }

    @Test
    fun withoutARecordTheDeleteIsHiddenAndHomeCloses() {
        signInAs("13900000572", disableScreenshot = false)
        // A logId of -1 means there is no server record.
        val player = open(result(), -1)
        // Zero means FLAG_SECURE is clear when screenshots are allowed.
        assertEquals(0, player.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
        assertEquals(View.GONE, player.findViewById<View>(R.id.iv_delete).visibility)
        player.findViewById<View>(R.id.go_home_btn).performClick()
        assertTrue(player.isFinishing)

        // Without an output path the player shows a toast and finishes at once.
        val missing = open(null, -1)
        assertEquals("未找到本地视频", ShadowToast.getTextOfLatestToast())
        assertTrue(missing.isFinishing)
    }
}
