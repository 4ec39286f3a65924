/*
 * Checks that the DEV button on the main screen opens the developer menu and that each menu entry
 * does its job. The bridge entry must open a web page under the configured API base URL. Five
 * entries must start their demo activities, one must clear a stored watermark-skip flag, and one
 * must toggle the chat service mode and show a toast. The app is restarted with the debuggable
 * flag before the main screen is built. The main activity is torn down before the menu is built
 * from the intent it started.
 */
package com.lorbezo.ai.ui.dev

import android.content.pm.ApplicationInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.lorbezo.ai.AppTestRunner
import com.lorbezo.ai.MainActivity
import com.lorbezo.ai.MyApp
import com.lorbezo.ai.TestSession
import com.lorbezo.ai.settle
import com.lorbezo.ai.snapshot
import com.lorbezo.ai.ui.aichat.AiChatServiceMode
import com.lorbezo.ai.ui.aichat.AiChatServiceSettings
import com.lorbezo.ai.ui.dev.pagviewer.PagViewerDemoActivity
import com.lorbezo.ai.ui.dev.pip.PipDemoActivity
import com.lorbezo.ai.ui.home.WebActivity
import com.lorbezo.ai.util.MMKVUtils
import com.lorbezo.ai.viewWithText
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
class DevActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** The app started as a debug build starts: its ApplicationInfo carries FLAG_DEBUGGABLE. */
    private fun startDebuggableApp() {
        val app = ApplicationProvider.getApplicationContext<MyApp>()
        // The flag is OR-ed in so the other flags stay set. onCreate runs again after the flag is
        // set, so startup code that reads the flag sees a debuggable app; the order of these two
        // lines matters.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        app.onCreate()
    }

    @Test
    fun devButtonOpensMenuWhoseEntriesWork() {
        startDebuggableApp()
        TestSession.signIn("13800110058")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle(1000)
        main.get().snapshot("main-dev-button")
        main.get().window.decorView.viewWithText("DEV").performClick()
        // nextStartedActivity pops the latest started intent from the shadow. That same intent
        // then builds DevActivity, so the menu gets whatever extras the main screen put in it.
        val intent = shadowOf(main.get()).nextStartedActivity
        assertEquals(DevActivity::class.java.name, intent.component!!.className)
        // The main activity finishes its lifecycle before the menu is built, so only the menu's
        // screen is left for the Compose rule to search.
        main.pause().stop().destroy()

        val menu = Robolectric.buildActivity(DevActivity::class.java, intent).setup().get()
        settle(500)
        menu.snapshot("dev-menu")
        // the bridge page comes from the backend URL setting
        compose.onNodeWithText("1. H5 JSBridge Demo（本地）").performClick()
        val web = shadowOf(menu).nextStartedActivity
        assertEquals(WebActivity::class.java.name, web.component!!.className)
        assertEquals(System.getProperty("api.base.url") + "debug/pages/api.html", web.getStringExtra("url"))
        val demos = listOf(
            "2. 图像分割 Demo" to SegmentDemoActivity::class.java,
            "3. 封面 Demo" to CoverDemoActivity::class.java,
            "4. 录音降噪 Demo" to NoiseReductionDemoActivity::class.java,
            "5. 画中画 Demo" to PipDemoActivity::class.java,
            "6. PAGViewer Demo" to PagViewerDemoActivity::class.java,
        )
        // Each click starts one activity, and its intent is popped straight away, so every title
        // is matched to its own target in menu order.
        for ((title, target) in demos) {
            compose.onNodeWithText(title).performClick()
            assertEquals(target.name, shadowOf(menu).nextStartedActivity.component!!.className)
        }
        // the watermark dialog shows again after the flag is cleared
        MMKVUtils.put("digital_watermark_dialog_skipped", true)
        compose.onNodeWithText("7. 清除数字人水印弹窗跳过标记").performClick()
        assertFalse(MMKVUtils.getBoolean("digital_watermark_dialog_skipped", false))
        // the chat backend toggles and says which one is now in use
        compose.onNodeWithText("8. 切换 AI 会话服务（自有 / Coze）").performClick()
        // The first click goes from SELF_HOSTED to COZE_DIRECT. The second click must return to
        // SELF_HOSTED, which shows the entry toggles rather than sets one fixed mode.
        assertEquals(AiChatServiceMode.COZE_DIRECT, AiChatServiceSettings.serviceMode)
        assertEquals("AI 会话服务已切换为「Coze 服务」", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("8. 切换 AI 会话服务（自有 / Coze）").performClick()
        assertEquals(AiChatServiceMode.SELF_HOSTED, AiChatServiceSettings.serviceMode)
    }
}
