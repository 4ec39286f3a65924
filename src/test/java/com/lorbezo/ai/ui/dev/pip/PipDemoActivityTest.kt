/*
 * Tests the picture-in-picture demo with real videos made by the ffmpeg on the test machine's
 * PATH. Export with nothing picked must show a toast. A background and an overlay video are then
 * picked through the activity result registry, circle shape is chosen, and export runs. The output
 * is probed with ffprobe and must have the background's 180x320 size.
 */
package com.lorbezo.ai.ui.dev.pip

import android.app.Activity
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.activity.ComponentActivity
import com.lorbezo.ai.AppTestRunner
import com.lorbezo.ai.composeTexts
import com.lorbezo.ai.settle
import com.lorbezo.ai.settleUntil
import com.lorbezo.ai.snapshot
import com.lorbezo.ai.tap
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h2400dp-xhdpi")
class PipDemoActivityTest {

    private fun Activity.texts() = window.decorView.composeTexts()

    /** Picks [file] in the system picker the button opened; the media framework knows its size and length. */
    private fun Activity.pick(button: String, file: File, width: Int, height: Int) {
        // the screen copies the pick to cacheDir/pip_input_<ms>.mp4 and reads it from there
        val now = System.currentTimeMillis()
        // The copy's name depends on the moment it is made, which the test cannot know. Metadata
        // is therefore registered for every millisecond in the next 20 s, 20 001 paths in all; a
        // copy made later would have no metadata.
        for (t in now..now + 20_000) {
            val path = File(cacheDir, "pip_input_$t.mp4").absolutePath
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "$width")
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "$height")
            // A duration of "1000" ms matches the one-second clips that video() makes with -t 1.
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000")
        }
        tap(button)
        val request = shadowOf(this).nextStartedActivityForResult
        (this as ComponentActivity).activityResultRegistry
            .dispatchResult(request.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The wait ends once the button no longer shows its own label, that is, once it names the
        // copy.
        settleUntil { texts().none { it == button } }
    }

    @Test
    fun picksTwoVideosAndExportsThePictureInPicture() {
        val dir = RuntimeEnvironment.getApplication().cacheDir
        val bg = File(dir, "bg.mp4").also { video(it, "testsrc=size=180x320:rate=15") }
        val small = File(dir, "small.mp4").also { video(it, "color=c=red:size=160x120:rate=15") }
        val demo = Robolectric.buildActivity(PipDemoActivity::class.java).setup().get()
        settle(500)
        // nothing to export yet
        demo.tap("合成并保存到相册")
        assertEquals("请先选择背景视频", ShadowToast.getTextOfLatestToast())
        demo.pick("选择背景视频", bg, 180, 320)
        demo.pick("选择画中画视频", small, 160, 120)
        // the buttons now name the copies the screen works on
        assertEquals(demo.texts().toString() + ShadowToast.getTextOfLatestToast(), 2, demo.texts().count { it.startsWith("pip_input_") })
        demo.tap("圆形")
        demo.tap("合成并保存到相册")
        settleUntil(60_000) { demo.texts().any { it.startsWith("已导出：") || it.startsWith("合成失败") } }
        demo.snapshot("pip-demo")
        val done = demo.texts().first { it.startsWith("已导出：") || it.startsWith("合成失败") }
        assertTrue(done, done.startsWith("已导出："))
        // the output has the background's size
        val out = dir.walk().first { it.name.startsWith("pip_output_") }
        // csv=p=0 prints "width,height" per stream without a section prefix, for example
        // "180,320".
        val probe = ffmpeg("ffprobe", "-v", "error", "-show_entries", "stream=width,height", "-of", "csv=p=0", out.path)
        assertTrue(probe, probe.trim().startsWith("180,320"))
    }

    companion object {
        fun ffmpeg(vararg command: String): String {
            // stderr is merged into stdout, so an error message from ffmpeg ends up in out.
            val p = ProcessBuilder(*command).redirectErrorStream(true).start()
            val out = p.inputStream.bufferedReader().readText()
            // A non-zero exit throws IllegalStateException carrying the tool's output.
            check(p.waitFor() == 0) { out }
            return out
        }

        fun video(file: File, source: String) {
            // Makes a one-second mpeg4 clip from a lavfi source description; -y overwrites an
            // existing file.
            ffmpeg("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", source, "-t", "1", "-c:v", "mpeg4", "-pix_fmt", "yuv420p", file.path)
        }
    }
}
