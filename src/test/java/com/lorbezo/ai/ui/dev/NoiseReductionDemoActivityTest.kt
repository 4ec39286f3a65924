/*
 * Records and plays back the noise-reduction demo in every NoiseMode, with a simulated microphone
 * as the audio source. For each mode it taps that mode's record button and waits for one more
 * statistics line. It then stops, waits for the saved-file line, checks the WAV header and size,
 * and registers the file with the media player shadow. Last, it plays the final mode's result and
 * stops it. The Compose clock only moves when the test steps it.
 */
package com.lorbezo.ai.ui.dev

import android.Manifest
import android.app.Activity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lorbezo.ai.AppTestRunner
import com.lorbezo.ai.composeTexts
import com.lorbezo.ai.settle
import com.lorbezo.ai.settleUntil
import com.lorbezo.ai.snapshot
import com.lorbezo.ai.ui.dev.noise.NoiseMode
import java.io.File
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h2000dp-xhdpi")
class NoiseReductionDemoActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun Activity.texts() = window.decorView.composeTexts()

    /** Runs the looper and the Compose clock together until [done]: backend answers arrive and the screen redraws. */
    private fun until(ms: Long = 20_000, done: () -> Boolean) = settleUntil(ms) { compose.mainClock.advanceTimeBy(100); done() }

    @Test
    fun recordsAndPlaysBackInEachMode() {
        // From here on, screen updates happen only through until and advanceTimeBy, so every wait
        // below must step the clock.
        compose.mainClock.autoAdvance = false
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // the microphone hears a 440 Hz tone, delivered at about the pace of a real one
        var t = 0L
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(2)
                // t is never reset, so the sine continues smoothly across reads. Amplitude 8000
                // stays well inside the 16-bit range; t = 0 gives sample 0, and one 440 Hz cycle
                // spans about 109 samples at 48 kHz. The 2 ms sleep keeps reads from flooding the
                // recorder.
                for (i in 0 until size) data[offset + i] = (8000 * sin(2 * Math.PI * 440 * t++ / 48000)).toInt().toShort()
                return size
            }
        })
        val demo = Robolectric.buildActivity(NoiseReductionDemoActivity::class.java).setup().get()
        settle(300)
        // Index i picks the i-th record button. This assumes the screen shows one card per mode in
        // NoiseMode.values() order.
        for ((i, mode) in NoiseMode.values().withIndex()) {
            compose.onAllNodesWithText("开始录音")[i].performClick()
            // a full statistics window (100 frames) before stopping
            until { demo.texts().count { it.startsWith("RTF mean=") } > i }
            compose.onNodeWithText("停止录音").performClick()
            // The file name is built from the lowercased mode name, so every mode writes its own
            // file in cacheDir.
            val wav = File(app.cacheDir, "noise_demo_${mode.name.lowercase()}.wav")
            until { demo.texts().any { it.contains("已保存：${wav.name}") } }
            assertTrue(demo.texts().toString(), demo.texts().any { it.contains("已保存：${wav.name}") })
            // 44-byte header, then 48 kHz mono 16-bit samples: at least the 100 frames of the window
            assertEquals("RIFF", String(wav.readBytes().copyOfRange(0, 4)))
            // 44 + 100 × 480 × 2 = 96 044 bytes: 100 frames of 480 samples, which is 10 ms at 48
            // kHz, at 2 bytes per sample.
            assertTrue(wav.length() >= 44 + 100 * 480 * 2)
            // ShadowMediaPlayer fails on a data source it does not know. This registers each WAV
            // with a 1000 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.absolutePath), ShadowMediaPlayer.MediaInfo(1000, 0))
        }
        // Four lines means four modes, so this also fixes the number of NoiseMode values at four.
        assertEquals(4, demo.texts().count { it.startsWith("RTF mean=") })
        compose.onAllNodesWithText("试听处理结果")[3].performClick()
        compose.mainClock.advanceTimeBy(100)
        compose.onNodeWithText("停止播放").assertExists()
        demo.snapshot("noise-demo")
        compose.onNodeWithText("停止播放").performClick()
        compose.mainClock.advanceTimeBy(100)
        // After stopping, all four playback buttons show their idle label again, including the one
        // that was playing.
        assertEquals(4, compose.onAllNodesWithText("试听处理结果").fetchSemanticsNodes().size)
    }
}
