package com.lorbezo.ai.jsbridge.player

import com.lorbezo.ai.AppTestRunner
import com.lorbezo.ai.jsbridge.BridgePage
import com.lorbezo.ai.jsbridge.RecordingWebView
import com.lorbezo.ai.settle
import com.lorbezo.stub.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The native full-screen player a page drives through the bridge. */
@RunWith(AppTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class ZZPlayerJSBridgeHandlerTest {

    @Test
    fun pagePlaysAVideoFullscreenAndHearsItsEvents() {
        val page = BridgePage(StubServer.shared().baseUrl() + "content/page/banner-2.html")
        val src = StubServer.shared().baseUrl() + "files/sample.mp4"
        assertEquals(
            "Only fullscreen mode is supported",
            page.call("createPlayer", JSONObject().put("src", src).put("mode", "inline")).getString("message")
        )
        val playerId = page.call("createPlayer", JSONObject().put("src", src).put("title", "样片")).getJSONObject("data").getString("playerId")
        val player = JSONObject().put("playerId", playerId)
        fun params(vararg pairs: Pair<String, Any>) = JSONObject(player.toString()).apply { pairs.forEach { put(it.first, it.second) } }

        // checks before the player is reached
        assertEquals("Missing required parameter: muted", page.call("player.setMuted", player).getString("message"))
        assertEquals("Missing required parameter: time", page.call("player.seek", player).getString("message"))
        assertEquals("Player not found: nobody", page.call("player.play", JSONObject().put("playerId", "nobody")).getString("message"))

        // the rate is kept within 0.5..2 and the page hears the change
        assertTrue(page.call("player.setPlaybackRate", params("playbackRate" to 3.0)).getBoolean("ok"))
        assertEquals(2.0, page.call("player.getPlaybackRate", player).getJSONObject("data").getDouble("playbackRate"), 0.0)
        assertEquals(2.0, page.events("player:$playerId:ratechange").last().getDouble("playbackRate"), 0.0)
        // a seek before the video is ready waits for it
        assertTrue(page.call("player.seek", params("time" to 12.5)).getBoolean("ok"))
        assertEquals(12.5, ZZPlayerManager.getPlayer(playerId)!!.getPendingSeekTime()!!, 0.0)

        // play opens the full-screen player with the video
        assertTrue(page.call("player.play", player).getBoolean("ok"))
        val intent = shadowOf(page.activity).nextStartedActivity
        assertEquals(ZZFullscreenPlayerActivity::class.java.name, intent.component!!.className)
        assertEquals(src, intent.getStringExtra("videoUrl"))
        assertEquals("样片", intent.getStringExtra("title"))
        val fullscreen = Robolectric.buildActivity(ZZFullscreenPlayerActivity::class.java, intent).setup()
        settle(1000)
        assertTrue(page.events("player:$playerId:play").isNotEmpty())
        val info = page.call("player.getInfo", player).getJSONObject("data")
        assertFalse(info.getBoolean("paused"))
        assertEquals("fullscreen", info.getString("mode"))

        // closing the full-screen page removes the player
        fullscreen.pause().stop().destroy()
        settle(1000)
        assertTrue(page.events("player:$playerId:destroy").isNotEmpty())
        assertEquals("Player not found: $playerId", page.call("player.getInfo", player).getString("message"))
    }
}
