/*
 * Opens WebActivity on a page served by the shared StubServer and walks through its load handshake
 * and back navigation. The page is first fetched directly, so a later failure points at the
 * activity rather than the server. The test then plays the WebView's part through Robolectric's
 * shadow: it completes a page load and answers the pending JavaScript evaluation with "true". Only
 * after that must the real url be loaded and the bridge interface registered.
 */
package com.lorbezo.ai.ui.home

import android.content.Intent
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.lorbezo.ai.AppTestRunner
import com.lorbezo.ai.R
import com.lorbezo.ai.jsbridge.ZZJSBridgeWebView
import com.lorbezo.ai.settle
import com.lorbezo.ai.snapshot
import com.lorbezo.stub.StubServer
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The in-app web page. */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class WebActivityTest {

    @Test
    fun pageLoadsInTheBridgeWebViewOnceItIsReady() {
        val url = StubServer.shared().baseUrl() + "content/page/banner-3.html"
        assertTrue(URL(url).readText().contains("<h2>我的脚本</h2>"))
        val intent = Intent(ApplicationProvider.getApplicationContext(), WebActivity::class.java)
            .putExtra("url", url).putExtra("title", "我的脚本")
        val activity = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
        settle(300)
        val web = activity.findViewById<View>(R.id.web)
        // the pooled bridge WebView took the layout's place, under the same id
        assertSame(web, activity.window.decorView.findViewById<View>(R.id.web))
        assertTrue(web is ZZJSBridgeWebView)
        val shadow = shadowOf(web as ZZJSBridgeWebView)
        // nothing loads until the WebView answers the readiness probe
        assertNull(shadow.lastLoadedUrl)
        // Completes the current page load and then hands "true" to the last evaluateJavascript
        // callback, which is the readiness answer the activity waits for.
        shadow.performSuccessfulPageLoadClientCallbacks()
        shadow.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        settle(500)
        assertEquals(url, shadow.lastLoadedUrl)
        assertNotNull(shadow.getJavascriptInterface("AndroidJSBridge"))
        assertEquals("我的脚本", activity.findViewById<android.widget.TextView>(R.id.tv_title).text.toString())
        // The progress bar is gone once the page has loaded.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
        activity.snapshot("web")

        // back leaves the page's own history first
        shadow.setCanGoBack(true)
        activity.findViewById<View>(R.id.iv_back).performClick()
        assertEquals(1, shadow.goBackInvocations)
        shadow.setCanGoBack(false)
        activity.findViewById<View>(R.id.iv_back).performClick()
        assertTrue(activity.isFinishing)
    }
}
