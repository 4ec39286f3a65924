/*
 * Tests the video settings screen, a Compose page with three kinds of controls. Its auto-save
 * switches load from the server account and push changes back to it. Its noise-reduction switch is
 * kept only locally, and its rows open the personal card and watermark screens. Accounts in the
 * dedicated-customer category get the shot-video switch locked off, whatever the server holds.
 */
package com.lorbezo.ai.ui.mine

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lorbezo.ai.AppTestRunner
import com.lorbezo.ai.TestSession
import com.lorbezo.ai.settle
import com.lorbezo.ai.snapshot
import com.lorbezo.ai.ui.watermark.WatermarkActivity
import com.lorbezo.ai.util.NoiseReductionSettings
import com.lorbezo.ai.util.VideoAutoSaveSettings
import com.lorbezo.stub.StubServer
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class VideoSettingActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val store = StubServer.shared().store

    /** The switch on the row titled [title] (rows are siblings, so it is found by its height). */
    private fun switch(title: String): SemanticsNodeInteraction {
        // The title's vertical center in root coordinates.
        val y = compose.onNodeWithText(title).fetchSemanticsNode().boundsInRoot.center.y
        // Switches are told apart only by the on or off content description they carry.
        val all = compose.onAllNodes(hasContentDescription("已开启") or hasContentDescription("已关闭"))
        // The tolerance is 30 px in root coordinates, and the first switch within it is taken, in
        // the order the tree lists them.
        return all[all.fetchSemanticsNodes().indexOfFirst { abs(it.boundsInRoot.center.y - y) < 30f }]
    }

    /** "已开启" or "已关闭". */
    private fun SemanticsNodeInteraction.state() = fetchSemanticsNode().config[SemanticsProperties.ContentDescription].single()

    @Test
    fun switchesFollowTheServerAndPushChanges() {
        val account = store.accountFor("13900000421")
        // changed on another device
        synchronized(store) { account.autoSaveComposedVideoToAlbum = true }
        TestSession.signIn("13900000421")
        val page = Robolectric.buildActivity(VideoSettingActivity::class.java).setup().get()
        // Two seconds let the settings request return before any state is read.
        settle(2000)
        assertEquals("已开启", switch("合成视频自动保存到相册").state())
        page.snapshot("video-setting")

        assertEquals("已关闭", switch("拍摄视频自动保存到相册").state())
        switch("拍摄视频自动保存到相册").performClick()
        // The toggle is sent to the server; the wait lets that finish.
        settle(2000)
        assertEquals("已开启", switch("拍摄视频自动保存到相册").state())
        assertTrue(synchronized(store) { account.autoSaveShotVideoToAlbum })
        assertTrue(VideoAutoSaveSettings.isRecordedVideoEnabled())
        // Not dirty: the server accepted the local change, so nothing is left pending.
        assertFalse(VideoAutoSaveSettings.isDirty())
        // the watermark choice is sent along unchanged
        assertTrue(synchronized(store) { account.aiWatermark })

        // noise reduction is a local setting
        assertEquals("已关闭", switch("拍摄声音降噪").state())
        switch("拍摄声音降噪").performClick()
        // No settle is needed, since the local setting changes on the click itself.
        assertTrue(NoiseReductionSettings.isEnabled())

        compose.onNodeWithText("个人名片").performClick()
        // Each row click starts one activity, read off in order.
        assertEquals(PersonCardActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
        compose.onNodeWithText("数字人水印设置").performClick()
        assertEquals(WatermarkActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
    }

    @Test
    fun dedicatedCustomerAccountsAreLockedOff() {
        val account = store.accountFor("13900000422")
        synchronized(store) {
            account.customerCategory = "专属客户"
            // The server says on, but the screen must still show off.
            account.autoSaveShotVideoToAlbum = true
        }
        TestSession.signIn("13900000422")
        Robolectric.buildActivity(VideoSettingActivity::class.java).setup()
        settle(2000)
        assertEquals("已关闭", switch("拍摄视频自动保存到相册").state())
        switch("拍摄视频自动保存到相册").performClick()
        settle(1000)
        // The click leaves the switch off.
        assertEquals("已关闭", switch("拍摄视频自动保存到相册").state())
        assertTrue(VideoAutoSaveSettings.isCustomerCategoryLocked())
        assertFalse(VideoAutoSaveSettings.isRecordedVideoEnabled())
        // The category name is kept locally as the server sent it.
        assertEquals("专属客户", VideoAutoSaveSettings.getCustomerCategoryName())
    }
}
