/*
 * Builds a short test video with ffmpeg and drives the native player through the bridge, from
 * createPlayer to the player's removal. The order matters: parameter checks and the playbackRate
 * clamp run on a player that exists but has no video, a seek made then is held as pending, and
 * play starts ZZFullscreenPlayerActivity, which the test builds itself from the captured intent.
 * Clicking that activity's start view makes the video ready, after which seeks reach the
 * full-screen page. Destroying the activity removes the player, so later calls with its id fail.
 * Every player event reaches the page under the name "player:<playerId>:<event>".
 */
package com.lorbezo.ai.jsbridge.player

import android.net.Uri
import android.view.View
import com.lorbezo.ai.AppTestRunner
import com.lorbezo.ai.FfmpegMedia
import com.lorbezo.ai.R
import com.lorbezo.ai.jsbridge.BridgePage
import com.lorbezo.ai.jsbridge.RecordingWebView
import com.lorbezo.ai.settle
import com.lorbezo.ai.settleUntil
import com.lorbezo.stub.StubServer
import java.io.File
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
        val clip = File(page.activity.cacheDir, "sample.mp4")
        // The host must have ffmpeg on its PATH; the clip is 16×16 at 1 fps and 20 seconds long,
        // longer than the 12.5 s pending seek used below.
        FfmpegMedia.run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "color=s=16x16:r=1", "-t", "20", "-c:v", "libx264", "-pix_fmt", "yuv420p", clip.path)
        val src = Uri.fromFile(clip).toString()
        // createPlayer rejects any mode other than fullscreen.
        assertEquals(
            "Only fullscreen mode is supported",
            page.call("createPlayer", JSONObject().put("src", src).put("mode", "inline")).getString("message")
        )
        // The title given here reappears as the title extra of the full-screen intent.
        val playerId = page.call("createPlayer", JSONObject().put("src", src).put("title", "样片")).getJSONObject("data").getString("playerId")
        val player = JSONObject().put("playerId", playerId)
        // Copies the player object through its JSON text, so each call gets a fresh object and the
        // shared player object is never changed by put.
        fun params(vararg pairs: Pair<String, Any>) = JSONObject(player.toString()).apply { pairs.forEach { put(it.first, it.second) } }

        // checks before the player is reached
        assertEquals("Missing required parameter: muted", page.call("player.setMuted", player).getString("message"))
        assertEquals("Missing required parameter: time", page.call("player.seek", player).getString("message"))
        // An unknown playerId gives "Player not found: <id>".
        assertEquals("Player not found: nobody", page.call("player.play", JSONObject().put("playerId", "nobody")).getString("message"))

        // the rate is kept within 0.5..2 and the page hears the change
        assertTrue(page.call("player.setPlaybackRate", params("playbackRate" to 3.0)).getBoolean("ok"))
        assertEquals(2.0, page.call("player.getPlaybackRate", player).getJSONObject("data").getDouble("playbackRate"), 0.0)
        assertEquals(2.0, page.events("player:$playerId:ratechange").last().getDouble("playbackRate"), 0.0)
        // a seek before the video is ready waits for it
        assertTrue(page.call("player.seek", params("time" to 12.5)).getBoolean("ok"))
        // Read straight from ZZPlayerManager: with no video ready, the seek is kept as a pending
        // time instead of being applied.
        assertEquals(12.5, ZZPlayerManager.getPlayer(playerId)!!.getPendingSeekTime()!!, 0.0)

        // play opens the full-screen player with the video
        assertTrue(page.call("player.play", player).getBoolean("ok"))
        // Robolectric records the started activity without running it, so the test builds
        // ZZFullscreenPlayerActivity from the same intent.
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
        // once the video the user starts is ready, a seek reaches the full-screen page
        fullscreen.get().findViewById<View>(R.id.start).performClick()
        settleUntil { page.events("player:$playerId:ready").isNotEmpty() }
        assertTrue(page.call("player.seek", params("time" to 1.0)).getBoolean("ok"))
        // Once the video is ready, the seek is applied and the seeked event reports the new time,
        // 1.0.
        assertEquals(1.0, page.events("player:$playerId:seeked").last().getDouble("currentTime"), 0.0)

        // closing the full-screen page removes the player
        fullscreen.pause().stop().destroy()
        settle(1000)
        assertTrue(page.events("player:$playerId:destroy").isNotEmpty())
        assertEquals("Player not found: $playerId", page.call("player.getInfo", player).getString("message"))
    }
}
