/*
 * Loads a page from the shared StubServer into WebActivity through BridgePage, whose web view is
 * shadowed by RecordingWebView, and then calls bridge methods the way the page's script would.
 * BridgePage keeps the scripts the app injected, the answers keyed by request id and the events
 * the bridge pushed back, and the tests read all three. One test checks the SDK and binder
 * injection, the capability list and the system queries. Two tests cover getUserInfo and login,
 * first signed in and then signed out, where login waits on JSAuthEventManager. The last test
 * covers the openScheme allow-list.
 */
package com.lorbezo.ai.jsbridge

import android.content.Intent
import com.lorbezo.ai.AppTestRunner
import com.lorbezo.ai.TestSession
import com.lorbezo.ai.login.LoginActivity
import com.lorbezo.ai.network.SharedPrefTokenManager
import com.lorbezo.ai.settle
import com.lorbezo.stub.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The JS bridge as a page in WebActivity uses it. */
@RunWith(AppTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class ZZJSBridgeTest {

    /**
     * A getter rather than a stored value, so the URL is built from the shared server's base URL
     * each time a test reads it.
     */
    private val pageUrl get() = StubServer.shared().baseUrl() + "content/page/banner-1.html"

    @Test
    fun pageGetsTheBridgeSdkCapabilitiesAndSystemInfo() {
        val page = BridgePage(pageUrl)
        // after the page loaded, the SDK from the app's assets and the binder script were injected
        val sdk = page.activity.assets.open("index.global.js").bufferedReader().use { it.readText() }
        assertTrue(page.scripts.contains(sdk))
        // The binder script is recognised only by holding both tokens, not by its exact text.
        assertTrue(page.scripts.any { "setInvoker" in it && "AndroidJSBridge" in it })

        val caps = page.call("getCapabilities").getJSONObject("data")
        assertEquals("android", caps.getString("platform"))
        val names = caps.getJSONObject("capabilities")
        // capabilities is a JSON object keyed by method name; only the presence of each key is
        // checked, not its value.
        for (name in listOf("system.getSystemInfo", "getUserInfo", "login", "openScheme", "createPlayer", "player.seek")) {
            assertTrue(name, names.has(name))
        }
        assertEquals("ready", page.call("__bridge_ready").getJSONObject("data").getString("status"))
        val system = page.call("system.getSystemInfo").getJSONObject("data")
        assertEquals("android", system.getString("platform"))
        assertTrue(system.getInt("screenWidth") > 0)
        // The network type depends on the environment the test runs in, so any of the four
        // reported values is accepted.
        assertTrue(system.getString("networkType") in setOf("wifi", "ethernet", "cellular", "unknown"))
        assertEquals("com.lorbezo.ai", page.call("app.getAppInfo").getJSONObject("data").getString("packageName"))
        assertTrue(page.call("device.getDeviceInfo").getJSONObject("data").has("model"))

        // A method the bridge does not register still answers, with ok false and a message naming
        // the method.
        val unknown = page.call("camera.open")
        assertFalse(unknown.getBoolean("ok"))
        assertEquals("Method not found: camera.open", unknown.getString("message"))
    }

    @Test
    fun userInfoAndLoginAnswerWithTheSignedInAccount() {
        // signIn returns the account id, which the bridge must report back as userId.
        val id = TestSession.signIn("13900005501")
        val page = BridgePage(pageUrl)
        val user = page.call("getUserInfo").getJSONObject("data")
        assertEquals(id, user.getInt("userId"))
        assertEquals("13900005501", user.getString("phoneNumber"))
        // The signed-in account is expected to report a VIP times value of 3.
        assertEquals(3, user.getJSONObject("vip").getInt("times"))
        assertEquals(SharedPrefTokenManager.getAccessToken(), user.getString("accessToken"))

        assertEquals(id, page.call("login").getJSONObject("data").getInt("userId"))
        // Signed in, login answers at once with the account and starts no activity.
        assertNull(shadowOf(page.activity).nextStartedActivity)
    }

    @Test
    fun loginWhenSignedOutOpensTheLoginScreenAndAnswersOnceSignedIn() {
        // a login flow an earlier screen began ends, as the closing of its login screen ends it
        JSAuthEventManager.notifyLoginAborted("closed")
        val page = BridgePage(pageUrl)
        // Signed out, getUserInfo still answers, with a null accessToken.
        assertTrue(page.call("getUserInfo").getJSONObject("data").isNull("accessToken"))

        // Posted as a raw message with its own requestId instead of through call, because the
        // answer only comes after sign-in and is looked up later by that id.
        page.post(JSONObject().put("type", "call").put("method", "login").put("requestId", "login-1"))
        settle(500)
        assertEquals(LoginActivity::class.java.name, shadowOf(page.activity).nextStartedActivity.component!!.className)

        // the user signs in on the login screens, which report success
        val id = TestSession.signIn("13900005502")
        // Signing in alone does not answer the pending request; the answer waits for
        // notifyLoginSuccess.
        assertNull(page.answer("login-1"))
        JSAuthEventManager.notifyLoginSuccess(page.activity)
        settle(1000)
        // The page hears exactly one login event carrying the new account's id, and then gets the
        // answer to login-1.
        assertEquals(id, page.events("login").single().getInt("userId"))
        val answer = page.answer("login-1")!!.getJSONObject("data")
        assertEquals(SharedPrefTokenManager.getAccessToken(), answer.getString("accessToken"))
    }

    @Test
    fun openSchemeOpensOnlyWeChatLinks() {
        val page = BridgePage(pageUrl)
        // Error messages take the form "code:reason: detail"; a missing url is checked before the
        // scheme is.
        assertEquals("-32602:invalid_params: url required", page.call("openScheme").getString("message"))
        assertEquals(
            "-32604:scheme_not_allowed: https",
            page.call("openScheme", JSONObject().put("url", "https://example.com")).getString("message")
        )
        // Neither rejected call starts an activity.
        assertNull(shadowOf(page.activity).nextStartedActivity)

        // closeWebView true makes the page's activity finish after the VIEW intent, which is why
        // the test settles before checking isFinishing.
        val opened = page.call("openScheme", JSONObject().put("url", "weixin://dl/business").put("closeWebView", true))
        assertTrue(opened.getJSONObject("data").getBoolean("opened"))
        val intent = shadowOf(page.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("weixin://dl/business", intent.dataString)
        settle(500)
        assertTrue(page.activity.isFinishing)
    }
}
