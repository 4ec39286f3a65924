package com.lorbezo.ai.ui.customscript

import org.junit.After
import android.Manifest.permission.READ_MEDIA_VIDEO
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.ContextCompat
import androidx.test.core.app.ApplicationProvider
import com.lorbezo.ai.AppTestRunner
import com.lorbezo.ai.FfmpegMedia
import com.lorbezo.ai.MainActivity
import com.lorbezo.ai.TestSession
import com.lorbezo.ai.settle
import com.lorbezo.ai.snapshot
import com.lorbezo.ai.ui.record.RecordFinishActivity
import com.lorbezo.ai.util.LoadingDialog
import com.lorbezo.ai.util.NoiseReductionSettings
import com.lorbezo.ai.util.upload.UploadTaskManager
import com.lorbezo.stub.StubServer
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Importing one's own clip from the home "一键成片" button. */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [FfmpegMedia.Extractor::class, FfmpegMedia.Retriever::class])
class VideoClipUploaderTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val store get() = StubServer.shared().store

    @Before
    fun forgetDialog() {
        // the loading dialog is app-wide: one an earlier test left on its screen is forgotten
        LoadingDialog::class.java.getDeclaredField("dialog").apply { isAccessible = true }.set(null, null)
    }

    /** The upload queue outlives a test in this JVM: its tasks are removed for the tests after it. */
    @After
    fun emptyUploadQueue() = runBlocking { UploadTaskManager.observeTasks().first().forEach { UploadTaskManager.dao.delete(it.id) } }

    private fun waitFor(what: String, ms: Long = 60_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            settle(200)
        }
    }

    /** The home screen after start. */
    private fun home(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle(3000) }

    /** "一键成片" on [main], video access allowed, and [clip] chosen in the system picker. */
    private fun pick(main: MainActivity, clip: File) {
        compose.onNodeWithText("一键成片").performClick()
        settle()
        if (ContextCompat.checkSelfPermission(app, READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) {
            val request = shadowOf(main).lastRequestedPermission
            assertEquals(listOf(READ_MEDIA_VIDEO), request.requestedPermissions.toList())
            shadowOf(app).grantPermissions(READ_MEDIA_VIDEO)
            main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
            settle()
        }
        val picker = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, picker.action)
        assertEquals("video/*", picker.type)
        shadowOf(main).clearNextStartedActivities()
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(clip)))
    }

    private fun resourceClip(): File = File(app.cacheDir, "DCIM_0001.mp4").also { file ->
        javaClass.getResourceAsStream("/media/speech_landscape.mp4")!!.use { input -> file.outputStream().use { input.copyTo(it) } }
    }

    /** A clip made with ffmpeg: [seconds] of 16x16 picture, with a silent sound track when [sound]. */
    private fun madeClip(name: String, seconds: Int, sound: Boolean): File = File(app.cacheDir, name).also { file ->
        val audio = if (sound) arrayOf("-f", "lavfi", "-i", "anullsrc=r=8000:cl=mono") else emptyArray()
        FfmpegMedia.run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "color=s=16x16:r=1", *audio, "-t", "$seconds",
            "-c:v", "libx264", "-pix_fmt", "yuv420p", file.path)
    }

    @Test
    fun landscapeClipIsCroppedTranscribedAndOpensEditor() {
        val uid = TestSession.signIn("13800000011")
        NoiseReductionSettings.setEnabled(true)
        val main = home()
        pick(main, resourceClip())
        main.snapshot("import-subtitles")
        var editor: Intent? = null
        waitFor("editor") { (editor ?: shadowOf(main).nextStartedActivity)?.also { editor = it } != null }
        val intent = editor!!
        assertEquals(RecordFinishActivity::class.java.name, intent.component!!.className)

        // the editor gets the portrait 720x1280 copy, denoised, and the recognised speech
        val output = File(intent.getStringExtra("output")!!)
        assertTrue(output.name, output.name.startsWith("import_denoised_"))
        val video = FfmpegMedia.probe(output).getAsJsonArray("streams").map { it.asJsonObject }.first { it.get("codec_type").asString == "video" }
        assertEquals(720 to 1280, video.get("width").asInt to video.get("height").asInt)
        assertTrue(intent.getStringExtra("list"), intent.getStringExtra("list")!!.contains("world"))
        // the backend made a script for the clip and a log of it, and got the subtitles
        val scriptId = intent.getIntExtra("scriptId", 0)
        val logId = intent.getIntExtra("logId", 0)
        synchronized(store) {
            assertEquals(scriptId, store.videoLogs[logId]!!.scriptId)
            assertEquals(uid, store.userScripts[scriptId]!!.accountId)
        }
        waitFor("script update") { synchronized(store) { store.userScripts[scriptId]!!.subtitle.contains("world") } }
        assertEquals("video_upload", store.userScripts[scriptId]!!.notice)
        // and the clip goes to the upload queue under the log
        val task = runBlocking { withTimeout(10_000) { UploadTaskManager.observeTasks().first { tasks -> tasks.any { it.businessKey == "import:$logId" } } } }
            .first { it.businessKey == "import:$logId" }
        assertEquals("user_video/$uid/${logId}_original.mp4", task.objectName)
    }

    @Test
    fun clipOverThreeMinutesIsRefusedAndSilentClipGetsNoSubtitles() {
        val uid = TestSession.signIn("13800000111")
        val mine = { synchronized(store) { store.userScripts.values.filter { it.accountId == uid } } }
        // over three minutes: refused before anything is made
        val main = home()
        pick(main, madeClip("long.mp4", 181, sound = true))
        settle()
        assertEquals("请上传3分钟内视频", ShadowToast.getTextOfLatestToast())
        assertTrue(mine().isEmpty())
        // without sound: the script is saved with no subtitles and the editor does not open
        pick(main, madeClip("silent.mp4", 2, sound = false))
        waitFor("script") { mine().any { it.notice == "video_upload" } }
        settle()
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast())
        assertEquals("[]", mine().single().subtitle)
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
