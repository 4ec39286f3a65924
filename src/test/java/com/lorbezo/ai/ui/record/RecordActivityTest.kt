package com.lorbezo.ai.ui.record

import com.lorbezo.ai.util.upload.UploadTaskManager
import kotlinx.coroutines.flow.first
import org.junit.After
import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Application
import android.content.Intent
import android.hardware.Camera
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.lorbezo.ai.AppTestRunner
import com.lorbezo.ai.FfmpegMedia
import com.lorbezo.ai.TestMediaStore
import com.lorbezo.ai.util.LoadingDialog
import com.lorbezo.ai.util.VideoAutoSaveSettings
import com.lorbezo.stub.StubServer
import android.provider.MediaStore
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.robolectric.shadows.ShadowToast
import com.lorbezo.ai.R
import com.lorbezo.ai.TestSession
import com.lorbezo.ai.dao.ScriptEditContentManager
import com.lorbezo.ai.settle
import com.lorbezo.ai.viewWithText
import com.lorbezo.ai.snapshot
import com.lorbezo.ai.ui.material.MaterialInfoAct
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class RecordActivityTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val store get() = StubServer.shared().store

    @Before
    fun cameras() {
        // the loading dialog is app-wide: one an earlier test left on its screen is forgotten
        LoadingDialog::class.java.getDeclaredField("dialog").apply { isAccessible = true }.set(null, null)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT; orientation = 270 })
        // the prompter's scroll and the countdown's animation ask for frames until a stretch of real time has passed,
        // and each frame asked for would move app time on by itself: frames come only as settling lets app time pass
        ShadowChoreographer.setPaused(true)
    }

    /** The upload queue outlives a test in this JVM: its tasks are removed for the tests after it. */
    @After
    fun emptyUploadQueue() = runBlocking { UploadTaskManager.observeTasks().first().forEach { UploadTaskManager.dao.delete(it.id) } }

    /** Library script 1's page, "去拍摄": the recording screen as the page opens it. */
    private fun openRecordScreen(): ActivityController<RecordActivity> {
        val page = Robolectric.buildActivity(MaterialInfoAct::class.java, Intent(app, MaterialInfoAct::class.java).putExtra("dataId", 1)).setup().get()
        settle()
        page.findViewById<View>(R.id.btn_go_take_pic).performClick()
        settle()
        val intent = shadowOf(page).nextStartedActivity
        assertEquals(RecordActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(RecordActivity::class.java, intent).setup()
    }

    /** Lets background threads (camera, drawing, recorder) and the main looper run until [done]. */
    private fun waitFor(what: String, ms: Long = 5000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            settle(100)
        }
    }

    /** The camera the preview runs on, to hand it sensor frames. */
    private fun RecordActivity.camera(): Camera {
        val source = RecordViewModel::class.java.getDeclaredField("sourceCamera").apply { isAccessible = true }.get(recordViewModel)
        return source.javaClass.getDeclaredField("mCamera").apply { isAccessible = true }.get(source) as Camera
    }

    /** A second of preview, as the camera delivers it. */
    private fun RecordActivity.preview() = repeat(30) { frame() }

    private fun RecordActivity.frame() {
        val size = camera().parameters.previewSize
        shadowOf(camera()).invokePreviewCallback(ByteArray(size.width * size.height * 3 / 2) { 90 })
        settle(100)
    }


    /** Camera and microphone already allowed: the record screen with its preview running. */
    private fun openWithPreview(): RecordActivity {
        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO)
        val activity = openRecordScreen().get()
        waitFor("preview") { runCatching { activity.camera() }.isSuccess }
        activity.preview()
        return activity
    }

    /** Countdown, a second of frames, then pause: the take is at RecordViewModel.fileOutputPath. */
    private fun RecordActivity.recordAndPause() {
        findViewById<View>(R.id.record_rb).performClick()
        settle(3500)
        frame()
        waitFor("recording") { isRecord && RecordViewModel.fileOutputPath.isNotEmpty() }
        repeat(10) { frame() }
        findViewById<View>(R.id.record_rb).performClick()
    }

    @Test
    fun teleprompterRecording() {
        TestSession.signIn("13800000019")
        val controller = openRecordScreen()
        val activity = controller.get()
        // camera and microphone are asked for; the user allows both, the preview opens on the front camera
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(setOf(CAMERA, RECORD_AUDIO), request.requestedPermissions.toSet())
        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2))
        controller.pause().resume()
        val prompt = activity.findViewById<TextView>(R.id.content_tv)
        waitFor("preview") { ShadowCamera.getLastOpenedCameraId() == 1 && runCatching { activity.camera() }.isSuccess && prompt.text.isNotEmpty() }
        assertTrue(prompt.text.startsWith("最近很多朋友问我"))
        activity.preview()

        // beauty filter "清透网感" (position 3) is chosen and kept for the next session
        activity.findViewById<View>(R.id.meiyan_tv).performClick()
        settle()
        val popup = shadowOf(app).latestPopupWindow
        val filters = popup.contentView.findViewById<RecyclerView>(R.id.filter_rv)
        filters.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        assertEquals(3, MMKV.defaultMMKV().getInt("filter_position", 0))
        // teleprompter: biggest font, fastest speed
        activity.findViewById<View>(R.id.tcq_setting_tv).performClick()
        popup.contentView.findViewById<View>(R.id.big_rb).performClick()
        popup.contentView.findViewById<View>(R.id.voice_level_9_rb).performClick()
        assertEquals(36f * app.resources.displayMetrics.scaledDensity, prompt.textSize, 0.1f)
        assertEquals(95, MMKV.defaultMMKV().getInt("voice_speed", 0))
        popup.dismiss()

        // the prompt text is edited and saved locally
        activity.findViewById<View>(R.id.tcq_edit_tv).performClick()
        settle()
        val editor = ShadowDialog.getLatestDialog()
        editor.findViewById<TextView>(R.id.content_et).text = "Hello world. This is my first video."
        // back asks whether to keep the unsaved text instead of dropping it
        editor.onBackPressed()
        val ask = ShadowDialog.getLatestDialog()
        assertTrue(editor.isShowing && ask !== editor)
        ask.window!!.decorView.viewWithText("是否保存脚本")
        ask.cancel()
        editor.findViewById<View>(R.id.complete_iv).performClick()
        settle()
        assertEquals("Hello world. This is my first video.", prompt.text.toString())
        assertEquals("Hello world. This is my first video.", runBlocking { ScriptEditContentManager.getEditContent(1) })

        // countdown 3-2-1, then recording
        val record = activity.findViewById<View>(R.id.record_rb)
        record.performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.countdown_ll).visibility)
        settle(3500)
        activity.frame()
        waitFor("recording") { activity.isRecord && RecordViewModel.fileOutputPath.isNotEmpty() }
        repeat(10) { activity.frame() }
        settle(1000)
        activity.snapshot("record-recording")
        val timer = activity.findViewById<TextView>(R.id.record_tv)
        val shown = timer.text.toString()
        settle(1000)
        assertTrue(shown, Regex("\\d\\d:\\d\\d").matches(shown) && timer.text.toString() != shown)
        // pause shows "重拍" and "完成"; resume hides them
        record.performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.finish_tv).visibility)
        record.performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.finish_tv).visibility)
        // switch to the back camera
        activity.findViewById<View>(R.id.iv_switch_camera).performClick()
        waitFor("back camera") { ShadowCamera.getLastOpenedCameraId() == 0 }
        // pause, record again: a new countdown
        record.performClick()
        activity.findViewById<View>(R.id.record_again_tv).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.countdown_ll).visibility)
        // the prompter's controls, hidden while it scrolled, are back
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tcq_close_iv).visibility)
    }

    @Test
    @Config(shadows = [FfmpegMedia.Extractor::class, FfmpegMedia.Retriever::class])
    fun finishRecordingOpensEditorWithSubtitles() {
        val uid = TestSession.signIn("13800000020")
        val activity = openWithPreview()
        activity.recordAndPause()
        // Robolectric's encoders write no playable media: the take becomes one made with ffmpeg, with speech
        val take = File(RecordViewModel.fileOutputPath)
        val clip = File(take.parentFile, "clip.tmp")
        javaClass.getResourceAsStream("/media/speech_landscape.mp4")!!.use { input -> clip.outputStream().use { input.copyTo(it) } }
        Files.move(clip.toPath(), take.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        activity.findViewById<View>(R.id.finish_tv).performClick()
        settle()
        activity.snapshot("record-finishing")
        var editor: Intent? = null
        waitFor("editor", 60_000) { (editor ?: shadowOf(activity).nextStartedActivity)?.also { editor = it } != null }
        val intent = editor!!
        assertEquals(RecordFinishActivity::class.java.name, intent.component!!.className)
        // the take, kept under a fixed name, with its subtitles and the new log
        val output = File(intent.getStringExtra("output")!!)
        assertEquals("GPUPixel_${uid}_1.mp4", output.name)
        assertTrue(output.isFile)
        assertEquals("个税专项附加扣除   ：一分钟讲清怎么填", intent.getStringExtra("title"))
        assertEquals(1, intent.getIntExtra("scriptId", 0))
        assertTrue(intent.getBooleanExtra("extra_process_new_recording", false))
        assertTrue(intent.getStringExtra("list"), intent.getStringExtra("list")!!.contains("world"))
        val logId = intent.getIntExtra("logId", 0)
        synchronized(store) {
            assertEquals(uid, store.videoLogs[logId]!!.accountId)
            assertTrue(store.objects.keys.any { it.startsWith("subtitles/recognition/input_audio/${uid}_") && it.endsWith(".wav") })
        }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun takeThatCannotBeTranscribedIsKeptInGallery() {
        val uid = TestSession.signIn("13800000120")
        val gallery = TestMediaStore.install()
        VideoAutoSaveSettings.setRecordedVideoEnabled(true)
        val activity = openWithPreview()
        activity.recordAndPause()
        val take = RecordViewModel.fileOutputPath
        // the take Robolectric's encoders write has no audio to extract
        activity.findViewById<View>(R.id.finish_tv).performClick()
        waitFor("gallery") { gallery.rows.values.any { it.getAsInteger(MediaStore.MediaColumns.IS_PENDING) == 0 } }
        assertEquals("音频处理失败", ShadowToast.getTextOfLatestToast())
        assertArrayEquals(File(take).readBytes(), gallery.file(gallery.rows.keys.first()).readBytes())
        assertTrue(gallery.rows.values.first().getAsString(MediaStore.MediaColumns.DISPLAY_NAME).startsWith("VID_${uid}_"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
