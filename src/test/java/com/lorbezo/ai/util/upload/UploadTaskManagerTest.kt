/*
 * Exercises the background upload queue and the gallery auto-save of recorded takes against the
 * stub's object storage. Each test signs in, waits for the queue's start-up check, creates a video
 * log on the stub and writes a random take into the app's files. The take is then handed to
 * VideoAutoProcessManager or enqueued on UploadTaskManager directly. Progress is watched by
 * polling the task row through the queue's dao and the stub store. waitFor settles the app between
 * polls, while soon spins the main looper for steps that finish fast.
 */
package com.lorbezo.ai.util.upload

import kotlinx.coroutines.flow.first
import org.junit.After
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.lorbezo.ai.AppTestRunner
import com.lorbezo.ai.TestMediaStore
import com.lorbezo.ai.TestSession
import com.lorbezo.ai.settle
import com.lorbezo.ai.util.VideoAutoProcessManager
import com.lorbezo.ai.util.VideoAutoProcessResult
import com.lorbezo.ai.util.VideoAutoSaveSettings
import com.lorbezo.stub.StubServer
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The background upload queue and the gallery auto-save. */
@RunWith(AppTestRunner::class)
class UploadTaskManagerTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val store get() = StubServer.shared().store

    /** The upload queue outlives a test in this JVM: its tasks are removed for the tests after it. */
    @After
    fun emptyUploadQueue() = runBlocking { UploadTaskManager.observeTasks().first().forEach { UploadTaskManager.dao.delete(it.id) } }

    /**
     * Settles the app 100 ms at a time until done holds. Once ms has passed (30 s by default),
     * check throws with what in the message, so a hang fails the test by name.
     */
    private fun waitFor(what: String, ms: Long = 30_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            settle(100)
        }
    }

    /** Polls without pause, for upload steps that pass in milliseconds on this host. */
    private fun soon(what: String, state: () -> String, done: () -> Boolean) {
        // Idles the main looper and sleeps 1 ms per round instead of settling, so a short step is
        // seen before the next one begins. On timeout, the message adds state() to show where the
        // task stood.
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what: ${state()}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(1)
        }
    }

    /** When this app start set the queue up, waits for its start-up check, which deletes staged files no task holds yet. */
    private fun queueReady() {
        // Reads the queue's log entries under its tag. If the init entry is present, the test
        // waits for the recovery-check entry, because that check deletes staged files and must not
        // remove the take about to be enqueued.
        val logs = { ShadowLog.getLogsForTag("UploadTaskManager").map { it.msg } }
        if ("上传任务管理器初始化完成" in logs()) waitFor("start-up check") { "上传任务恢复检查完成" in logs() }
    }

    /**
     * !! makes a missing task fail at once.
     */
    private fun task(id: String) = runBlocking { UploadTaskManager.dao.getById(id)!! }

    /**
     * Creates a video log on the stub for uid. Its logId becomes part of the upload key.
     */
    private fun newLog(uid: Int) = synchronized(store) { store.newVideoLog(uid, 1, 1).logId }

    /**
     * Seeding Random with the size gives the same bytes for that size on every run.
     */
    private fun take(name: String, bytes: Int) = File(app.filesDir, name).apply { writeBytes(Random(bytes).nextBytes(bytes)) }

    @Test
    fun takeIsUploadedUnderItsLogAndSavedToGalleryOnce() {
        val uid = TestSession.signIn("13800000021")
        queueReady()
        val gallery = TestMediaStore.install()
        VideoAutoSaveSettings.setRecordedVideoEnabled(true)
        val logId = newLog(uid)
        val take = take("GPUPixel_take.mp4", 300_000)
        // Processes the take with the same record key each time, so the second call must find the
        // gallery copy made by the first.
        val process = {
            runBlocking {
                VideoAutoProcessManager.process(app, UploadTaskType.RECORDED_VIDEO, take.path, "record:$logId", uid, logId,
                    saveToGallery = VideoAutoSaveSettings.isRecordedVideoEnabled())
            }
        }
        // the take goes to the gallery once; processing it again finds it there
        assertFalse((process() as VideoAutoProcessResult.Saved).alreadySaved)
        assertTrue((process() as VideoAutoProcessResult.Saved).alreadySaved)
        assertEquals(1, gallery.rows.size)
        val (id, row) = gallery.rows.entries.first().toPair()
        // The single gallery row must sit in Movies/Newdo and be no longer pending, and its file
        // must hold exactly the take's bytes.
        assertEquals("Movies/Newdo", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals(0, row.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        assertArrayEquals(take.readBytes(), gallery.file(id).readBytes())
        // and is uploaded in the background under its log
        val key = "user_video/$uid/${logId}_original.mp4"
        // The upload is done when the log's original entry points at the key built from uid and
        // logId.
        waitFor("upload") { synchronized(store) { store.videoLogs[logId]!!.videoKeys["original"] == key } }
        assertArrayEquals(take.readBytes(), store.objectBytes(key))
        // with the switch off, a new take is only uploaded
        VideoAutoSaveSettings.setRecordedVideoEnabled(false)
        val nextLog = newLog(uid)
        val next = runBlocking {
            VideoAutoProcessManager.process(app, UploadTaskType.RECORDED_VIDEO, take("GPUPixel_next.mp4", 1000).path, "record:$nextLog", uid,
                nextLog, saveToGallery = VideoAutoSaveSettings.isRecordedVideoEnabled())
        }
        // With auto-save off the result is UploadOnly, and the gallery still holds just its one
        // row.
        assertEquals(VideoAutoProcessResult.UploadOnly, next)
        assertEquals(1, gallery.rows.size)
    }

    @Test
    fun uploadPausesForForegroundTrafficThenResumesFromCheckpoint() {
        val uid = TestSession.signIn("13800000121")
        queueReady()
        val logId = newLog(uid)
        // 24 MiB is large enough to go up in parts, which leaves room to pause between them.
        val take = take("GPUPixel_long.mp4", 24 * 1024 * 1024)
        val key = "user_video/$uid/${logId}_original.mp4"
        val id = runBlocking { UploadTaskManager.enqueue(UploadTaskType.RECORDED_VIDEO, take.path, "record:$logId", uid, logId) }!!
        // Counts the parts received for this key across all of the stub's multipart uploads.
        val partsOnServer = { synchronized(store) { store.multipartUploads.values.filter { it.key == key }.sumOf { it.parts.size } } }
        // A pause must put the task back to PENDING, leave a checkpoint on disk and store no
        // object under the key yet.
        val paused = {
            waitFor("pause") { task(id).status == "PENDING" }
            assertTrue(File(task(id).checkpointDirectory).list()!!.isNotEmpty())
            assertNull(synchronized(store) { store.objects[key] })
        }

        val state = { "${task(id).status} ${task(id).errorMessage}, stored ${synchronized(store) { key in store.objects }}" }
        // a foreground request starts while parts are going up
        soon("first part", state) { partsOnServer() >= 1 }
        // Starting high-priority traffic once a part is up must pause the upload. Finishing that
        // traffic lets the queue resume from the checkpoint.
        NetworkPriorityCoordinator.onHighPriorityStarted()
        paused()
        NetworkPriorityCoordinator.onHighPriorityFinished()

        waitFor("upload", 60_000) { task(id).status == "SUCCESS" }
        assertArrayEquals(take.readBytes(), store.objectBytes(key))
        // On success the checkpoint directory is removed.
        assertFalse(File(task(id).checkpointDirectory).exists())
    }

    @Test
    fun failedAttemptIsRetriedAfterBackOff() {
        val uid = TestSession.signIn("13800000221")
        queueReady()
        val logId = newLog(uid)
        val take = take("GPUPixel_retry.mp4", 2000)
        // the first attempt finds the storage service unreachable
        val base = System.getProperty("api.base.url")
        // Pointing the base URL at an address with no service makes the first attempt fail. The
        // finally block restores the URL even if the wait times out.
        System.setProperty("api.base.url", "http://127.0.0.1:9/")
        val id = try {
            val id = runBlocking { UploadTaskManager.enqueue(UploadTaskType.RECORDED_VIDEO, take.path, "record:$logId", uid, logId) }!!
            // A retryCount of 1 means one attempt has failed and a retry is planned.
            waitFor("retry") { task(id).retryCount == 1 }
            id
        } finally {
            System.setProperty("api.base.url", base)
        }
        val waiting = task(id)
        assertEquals("PENDING", waiting.status)
        // The first back-off is 15,000 ms, measured from the task's update at the failure to its
        // next attempt.
        assertEquals(15_000L, waiting.nextAttemptAt - waiting.updatedAt)
        // 15 s later the retry uploads the take
        waitFor("upload", 40_000) { task(id).status == "SUCCESS" }
        // The retry runs with the base URL restored and stores the same bytes under the log's key.
        assertArrayEquals(take.readBytes(), store.objectBytes("user_video/$uid/${logId}_original.mp4"))
    }
}
