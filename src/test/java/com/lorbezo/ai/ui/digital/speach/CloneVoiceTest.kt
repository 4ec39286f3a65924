package com.lorbezo.ai.ui.digital.speach

import android.Manifest
import android.app.Activity
import android.app.Application
import android.media.MediaRecorder
import androidx.test.core.app.ApplicationProvider
import com.lorbezo.ai.AppTestRunner
import com.lorbezo.ai.TestSession
import com.lorbezo.ai.ui.digital.Screen
import com.lorbezo.ai.settle
import com.lorbezo.ai.settleUntil
import com.lorbezo.ai.snapshot
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast

/**
 * The phone's microphone: Robolectric's MediaRecorder writes no audio, so a finished recording
 * holds what the person read, [heard].
 */
@Implements(MediaRecorder::class)
class Microphone : ShadowMediaRecorder() {
    @Implementation
    override fun stop() {
        super.stop()
        heard?.let { File(outputPath).writeBytes(it) }
    }

    companion object {
        var heard: ByteArray? = null
    }
}

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [Microphone::class])
class CloneVoiceTest {

    private fun openCloneVoice(mobile: String): Activity {
        TestSession.signIn(mobile)
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = Screen.open(DigitalHumanActivity::class.java)
        Screen.tap("克隆我的声音")
        settle(1000)
        return activity
    }

    /** The recorder's three icon buttons (again, record/pause, done) carry no text. */
    private fun tapRecorder(index: Int) = Screen.iconButtons().let { Screen.tapIcon(it[it.size - 3 + index]) }

    /** The recorder counts seconds of the clock on the wall: lets [ms] of it pass. */
    private fun hold(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) settle(100)
    }

    /** Goes on recording for [seconds], pauses, taps done and waits for the server's answer to show. */
    private fun read(seconds: Long, shown: () -> Boolean) {
        hold(seconds * 1000 + 500)
        tapRecorder(1)
        tapRecorder(2)
        settleUntil(30_000, shown)
    }

    @Test
    fun readingTheTextClonesTheVoice() {
        val mobile = "13800070201"
        val activity = openCloneVoice(mobile)
        assertTrue(Screen.has("今天我在一个安静的房间里录制这段声音", substring = true))
        assertTrue(Screen.has("之后每次克隆消耗80积分", substring = true))
        activity.snapshot("clone-voice")
        Microphone.heard = DigitalHumanSeeds.readingBytes()
        tapRecorder(1)
        read(11) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("声音上传成功", ShadowToast.getTextOfLatestToast())
        val voice = DigitalHumanSeeds.space(mobile).voices.single()
        assertArrayEquals(Microphone.heard, DigitalHumanSeeds.store.objectBytes(voice.voiceUrl.substringAfter("/files/")))
        // back on the maker, the new voice is the chosen one (the first clone is free)
        assertTrue(Screen.has("数字人视频制作"))
        assertFalse(Screen.has("克隆我的声音"))
        assertEquals(0, DigitalHumanSeeds.store.accountFor(mobile).usedPoint)
    }

    @Test
    fun silenceAsksToReadAgainAndALaterCloneNeedsPoints() {
        val mobile = "13800070202"
        openCloneVoice(mobile)
        // too short: the recorder asks to start over and keeps the take
        tapRecorder(1)
        hold(3500)
        tapRecorder(1)
        tapRecorder(2)
        assertTrue(Screen.has("录制时间过短，请重新录制"))
        Screen.tap("取消")

        // a silent reading (3 + 8 s): the server answers 1015021002 and the retry dialog records anew
        val silence = File.createTempFile("silence", ".m4a")
        val ffmpeg = ProcessBuilder(
            "ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "anullsrc=r=16000:cl=mono", "-t", "12",
            "-c:a", "aac", silence.path
        ).start()
        assertEquals(0, ffmpeg.waitFor())
        Microphone.heard = silence.readBytes()
        tapRecorder(1)
        read(8) { Screen.has("朗读内容不匹配，请按提供的文案朗读") }
        assertTrue(Screen.has("朗读内容不匹配，请按提供的文案朗读"))
        Screen.tap("确定")
        assertTrue(Screen.has("点击停止录制"))
        assertTrue(DigitalHumanSeeds.space(mobile).voices.isEmpty())

        // a second clone costs points, and a new account has none
        DigitalHumanSeeds.space(mobile).clones = 1
        Microphone.heard = DigitalHumanSeeds.readingBytes()
        read(11) { Screen.has("去充值") }
        assertTrue(Screen.has("去充值"))
        assertTrue(DigitalHumanSeeds.space(mobile).voices.isEmpty())
    }
}
