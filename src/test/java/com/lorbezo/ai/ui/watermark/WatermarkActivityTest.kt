/*
 * Tests the watermark choice screen against the stub. Choosing no watermark is sent to the account
 * and stored locally under the digital_watermark_type key. It then reveals a line that opens the
 * user agreement. When the account's tokens are revoked first, the save fails. The screen must
 * then put the local choice back to AI, show the expired-login toast and keep that line hidden.
 */
package com.lorbezo.ai.ui.watermark

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lorbezo.ai.AppTestRunner
import com.lorbezo.ai.TestSession
import com.lorbezo.ai.settle
import com.lorbezo.ai.snapshot
import com.lorbezo.ai.ui.home.WebActivity
import com.lorbezo.ai.util.MMKVUtils
import com.lorbezo.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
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
class WatermarkActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val store = StubServer.shared().store

    @Test
    fun choosingNoWatermarkIsSavedAndShowsTheAgreement() {
        TestSession.signIn("13900000431")
        val page = Robolectric.buildActivity(WatermarkActivity::class.java).setup().get()
        // The no-watermark line is absent until that choice has been saved.
        compose.onNodeWithText("选择无水印", substring = true).assertDoesNotExist()
        compose.onNodeWithText("无水印").performClick()
        // settle(2000) lets the save request answer before the store and the local setting are
        // read.
        settle(2000)
        assertFalse(synchronized(store) { store.accountFor("13900000431").aiWatermark })
        // The default of -1 makes a missing value fail the check.
        assertEquals(WatermarkType.NONE.value, MMKVUtils.getInt("digital_watermark_type", -1))
        page.snapshot("watermark")
        compose.onNodeWithText("选择无水印", substring = true).performClick()
        val agreement = shadowOf(page).nextStartedActivity
        assertEquals(WebActivity::class.java.name, agreement.component!!.className)
        assertEquals("用户协议", agreement.getStringExtra("title"))
    }

    @Test
    fun failedSaveRollsTheChoiceBack() {
        TestSession.signIn("13900000432")
        Robolectric.buildActivity(WatermarkActivity::class.java).setup()
        // the session ended elsewhere: the save fails
        synchronized(store) { store.revokeTokens(store.accountFor("13900000432")) }
        compose.onNodeWithText("无水印").performClick()
        settle(2000)
        // The local setting is back at AI, its value before the tap, and the server account still
        // has the watermark on.
        assertEquals(WatermarkType.AI.value, MMKVUtils.getInt("digital_watermark_type", -1))
        compose.onNodeWithText("选择无水印", substring = true).assertDoesNotExist()
        assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast())
        assert(synchronized(store) { store.accountFor("13900000432").aiWatermark })
    }
}
