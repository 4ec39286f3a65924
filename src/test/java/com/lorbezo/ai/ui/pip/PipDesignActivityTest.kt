/*
 * Robolectric tests drive the picture-in-picture design screen the way the editor starts it.
 * openFromEditor builds a take through EditorTakes and ticks its second subtitle line. It then
 * follows the editor's started intent into PipDesignActivity, picks the second template and
 * presses next. pick answers the screen's gallery request with a FileProvider URI and waits for
 * the crop step. Each test then taps "完成" and reads what the screen hands back in its result
 * intent: the template, the video flag, the media path and, for video, the trim bounds. Each test
 * passes its own phone to sign in.
 */
package com.lorbezo.ai.ui.pip

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.SystemClock
import androidx.core.content.FileProvider
import com.lorbezo.ai.AppTestRunner
import com.lorbezo.ai.settle
import com.lorbezo.ai.settleUntil
import com.lorbezo.ai.snapshot
import com.lorbezo.ai.ui.record.EditorTakes
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/**
 * Tests run in ascending name order, on a fixed 360x640 dp xhdpi screen with native graphics for
 * the snapshots.
 */
@RunWith(AppTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PipDesignActivityTest {

    /** The design screen as the editor's PiP manager starts it for the second line (1.3 s), with the "居中横图" template chosen. */
    private fun openFromEditor(phone: String): PipDesignActivity {
        val editor = EditorTakes.open(EditorTakes.take(phone).intent)
        // The PiP entry opens a Compose panel; the wait ends once the second line's text is in any
        // window.
        editor.binding.editPipLl.performClick()
        settleUntil { "一定要注意这三件事情" in EditorTakes.shown() }
        EditorTakes.tick("一定要注意这三件事情")
        EditorTakes.tap("添加画中画（已选1行）")
        // The editor started the design screen for a result; that intent is replayed into a
        // Robolectric-built PipDesignActivity.
        val started = shadowOf(editor).nextStartedActivityForResult.intent
        val pip = Robolectric.buildActivity(PipDesignActivity::class.java, started).setup().get()
        // More than two clickables means the back and next buttons plus at least one template are
        // in the tree.
        settleUntil { EditorTakes.clickables() > 2 }
        // back, next, then the five templates as pictures
        EditorTakes.tapNth(2 + 1)
        EditorTakes.tap("下一步")
        return pip
    }

    /** Answers the gallery pick with [file], shared as the gallery shares it. */
    private fun pick(pip: PipDesignActivity, file: File) {
        // Reads the GET_CONTENT request the screen started after "下一步".
        val asked = shadowOf(pip).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, asked.action)
        // The provider declared under this authority is created by hand so getUriForFile can map
        // the cache file to a content URI; the !! fails the test if none is declared.
        val provider = pip.packageManager.resolveContentProvider("com.lorbezo.ai.fileprovider", PackageManager.GET_META_DATA)!!
        Robolectric.buildContentProvider(FileProvider::class.java).create(provider)
        val uri = FileProvider.getUriForFile(pip, "com.lorbezo.ai.fileprovider", file)
        shadowOf(pip).receiveResult(asked, Activity.RESULT_OK, Intent().setData(uri))
        // "裁剪2/2" marks the crop step; the extra second lets the picked media load into it.
        settleUntil { "裁剪2/2" in EditorTakes.shown() }
        settle(1000)
    }

    /** Template, then an image cropped to the template's 16:9 frame, handed back to the editor. */
    @Test
    fun imageIsCroppedToTheTemplateAndHandedBack() {
        val pip = openFromEditor("13800000631")
        val image = File(pip.cacheDir, "photo.png")
        // A 400x400 square, so only a crop can make it landscape; a 16:9 cut keeping the full
        // width would be 400x225.
        image.outputStream().use { Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        pick(pip, image)
        pip.snapshot("pip-crop-image")
        assertTrue(EditorTakes.shown().toString(), "裁剪2/2" in EditorTakes.shown())
        EditorTakes.tap("完成")
        // Cropping and writing the result may take up to 5 s.
        settleUntil(5000) { pip.isFinishing }
        val result = shadowOf(pip).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(pip).resultCode)
        assertEquals("center_horizontal", (result.getSerializableExtra(PipDesignActivity.EXTRA_TEMPLATE) as PipTemplate).key)
        // The default is true, so this passes only if the extra is present and false.
        assertFalse(result.getBooleanExtra(PipDesignActivity.EXTRA_IS_VIDEO, true))
        // cut to the landscape frame of the template
        val cropped = BitmapFactory.decodeFile(result.getStringExtra(PipDesignActivity.EXTRA_MEDIA_PATH))
        assertTrue(cropped.width > cropped.height)
    }

    /** A longer video is trimmed to the line's 1.3 s and baked by FFmpeg; the clip is handed back. */
    @Test
    fun videoIsTrimmedToTheLineAndBaked() {
        val pip = openFromEditor("13800000632")
        val video = File(pip.cacheDir, "clip.mp4")
        // Copies the 4 s, 180x320 take resource into the cache as the gallery's video.
        javaClass.getResourceAsStream("/editor/take.mp4")!!.use { i -> video.outputStream().use { i.copyTo(it) } }
        // the host's retriever reads no real media: the copy the screen makes (named by the clock) is described ahead
        val app = SystemClock.uptimeMillis()
        val wall = java.time.Instant.now().toEpochMilli()
        // The two ranges give 3001 uptime values and 30001 wall-clock values, 33002 candidate
        // paths in all, so the copy's name matches whichever clock it uses.
        for (t in (app..app + 3000) + (wall..wall + 30_000)) {
            val path = File(pip.cacheDir, "pip_media/pip_video_$t.mp4").absolutePath
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000")
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "180")
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "320")
        }
        pick(pip, video)
        // 2600 − 1300 = 1300 ms of the line, shown as "1.3s".
        assertTrue(EditorTakes.shown().toString(), EditorTakes.shown().contains("1.3s"))
        pip.snapshot("pip-crop-video")
        EditorTakes.tap("完成")
        // Baking with FFmpeg may take up to a minute.
        settleUntil(60_000) { pip.isFinishing }
        val result = shadowOf(pip).resultIntent
        assertTrue(result.getBooleanExtra(PipDesignActivity.EXTRA_IS_VIDEO, false))
        // The trim is measured on the picked clip: from 0 for the line's 1300 ms of the clip's
        // 4000.
        assertEquals(0L to 1300L, result.getLongExtra(PipDesignActivity.EXTRA_TRIM_START_MS, -1) to
            result.getLongExtra(PipDesignActivity.EXTRA_TRIM_END_MS, -1))
        assertTrue(File(result.getStringExtra(PipDesignActivity.EXTRA_MEDIA_PATH)!!).length() > 0)
    }
}
