package com.lorbezo.ai.jsbridge

import android.content.Intent
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.lorbezo.ai.R
import com.lorbezo.ai.settle
import com.lorbezo.ai.ui.home.WebActivity
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Robolectric's WebView keeping every script evaluated on it (the plain one keeps the last). */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }
}

/**
 * WebActivity showing [url], for tests that stand in for the page (needs
 * `@Config(shadows = [RecordingWebView::class])`): Robolectric runs no JavaScript, so the test
 * answers the readiness probe as a loaded document does, posts the messages the SDK's invoker
 * posts to AndroidJSBridge, and reads the scripts the native side hands back.
 */
class BridgePage(url: String) {
    val activity: WebActivity
    val web: ZZJSBridgeWebView
    val shadow: RecordingWebView
    private var seq = 0

    /** Every script the page was given, in order. */
    val scripts: List<String> get() = shadow.scripts

    init {
        val intent = Intent(ApplicationProvider.getApplicationContext(), WebActivity::class.java).putExtra("url", url)
        activity = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
        settle(300)
        web = activity.findViewById(R.id.web)
        shadow = Shadow.extract(web)
        shadow.performSuccessfulPageLoadClientCallbacks()
        shadow.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        settle(1000)
    }

    /** Posts [message] to the native side as the page's SDK does. */
    fun post(message: JSONObject) {
        val bridge = shadow.getJavascriptInterface("AndroidJSBridge")
        bridge.javaClass.getDeclaredMethod("postMessage", String::class.java).apply { isAccessible = true }.invoke(bridge, message.toString())
    }

    /** Calls [method] as the page's SDK does and returns the native answer ({id, ok, data | code, message}). */
    fun call(method: String, params: JSONObject = JSONObject()): JSONObject {
        val id = "t${++seq}"
        post(JSONObject().put("type", "call").put("method", method).put("params", params).put("requestId", id))
        repeat(50) {
            settle(100)
            answer(id)?.let { return it }
        }
        error("no answer to $method")
    }

    /** The native answer to request [id], if it came. */
    fun answer(id: String): JSONObject? =
        scripts.mapNotNull { RECEIVE.find(it)?.groupValues?.get(1) }.map { JSONObject(it) }.firstOrNull { it.getString("id") == id }

    /** The data of each [event] the native side emitted to the page so far. */
    fun events(event: String): List<JSONObject> =
        scripts.mapNotNull { EMIT.find(it) }.filter { JSONObject.quote(event) == it.groupValues[1] }.map { JSONObject(it.groupValues[2]) }

    companion object {
        private val RECEIVE = Regex("""_bridge\.receive\((\{.*\})\);""")
        private val EMIT = Regex("""b\.emit\(("[^"]*"), (\{.*\})\);""")
    }
}
