package com.lorbezo.ai

import android.app.Activity
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.lorbezo.ai.common.CommonService
import com.lorbezo.ai.dao.ScriptEditContentManager
import com.lorbezo.ai.network.NetworkClient
import com.lorbezo.ai.ui.aichat.AiChatServiceMode
import com.lorbezo.ai.ui.aichat.AiChatServiceSettings
import com.lorbezo.ai.util.upload.UploadTaskManager
import com.lorbezo.ai.webview.WebViewPool
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class MyAppTest {

    @Test
    fun appStartRunsWhole() {
        val app = ApplicationProvider.getApplicationContext<MyApp>()
        assertSame(app.applicationContext, MyApp.appContext)
        // MMKV is up and holds the chat mode set at start
        assertEquals(AiChatServiceMode.SELF_HOSTED, AiChatServiceSettings.serviceMode)
        // NetworkClient reaches the backend through its interceptors
        val info = runBlocking { NetworkClient.createService(CommonService::class.java).getSysConfigInfo() }
        assertEquals(0, info.code)
        assertEquals(1, info.data.agentSwitch)
        // both Room databases open
        runBlocking {
            ScriptEditContentManager.saveEditContent(7, "第一句")
            assertEquals("第一句", ScriptEditContentManager.getEditContent(7))
            // the upload queue reads its table (tests before this one may have queued uploads)
            assertNotNull(UploadTaskManager.observeTasks().first())
        }
        // the WebView pool fills once the main thread is idle
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(WebViewPool.getInstance().getPoolStatus(), WebViewPool.getInstance().getPoolStatus().contains("size=1"))
        // the default refresh header and footer
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val layout = SmartRefreshLayout(activity)
        activity.setContentView(layout)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(layout.refreshHeader is ClassicsHeader)
        assertTrue(layout.refreshFooter is ClassicsFooter)
    }
}
