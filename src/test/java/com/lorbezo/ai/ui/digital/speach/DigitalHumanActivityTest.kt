/*
 * Checks the digital-human video maker end to end under Robolectric against the shared StubServer.
 * Each test signs in its own mobile, so the server-side Space of voices, media and tasks belongs
 * to that account alone. The tests then open DigitalHumanActivity through Screen, drive it by the
 * text on screen, and check both what it shows and what the server recorded. A file is "picked" by
 * answering the activity's pending startActivityForResult with a file Uri, so a tap that launches
 * the picker must come before pick.
 */
package com.lorbezo.ai.ui.digital.speach

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import com.lorbezo.ai.AppTestRunner
import com.lorbezo.ai.TestSession
import com.lorbezo.ai.ui.digital.Screen
import com.lorbezo.ai.settle
import com.lorbezo.ai.snapshot
import com.lorbezo.ai.ui.myworks.MyWorksActivity
import com.lorbezo.ai.ui.vip.point.VipPointActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DigitalHumanActivityTest {
    /**
     * Read once when the test instance is built; DigitalHumanSeeds.store looks up
     * StubServer.shared() on every access, so this keeps the store that was shared at that moment.
     */
    private val store = DigitalHumanSeeds.store

    private fun open(): Activity = Screen.open(DigitalHumanActivity::class.java)

    /** The system picker answers with [file]. */
    private fun pick(activity: Activity, file: File) {
        // Takes the request the last picker tap started; it is null, and the next line throws, if
        // nothing was launched for a result.
        val request = shadowOf(activity).nextStartedActivityForResult
        // receiveResult matches the pending request by its intent, so the activity's result
        // handler gets RESULT_OK with the file Uri as data, as a real picker would deliver it.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Gives the work that the result starts time to finish before the caller looks at the
        // screen or the server.
        settle(2500)
    }

    /**
     * The upload button opens a notice, and its confirm button launches the picker that pick then
     * answers with a generated JPEG of the given size.
     */
    private fun pickPhoto(activity: Activity, width: Int, height: Int) {
        Screen.tap("上传照片")
        Screen.tap("我已知晓，上传图片")
        pick(activity, DigitalHumanSeeds.jpegFile(activity.cacheDir, width, height))
    }

    @Test
    fun photoVoiceAndScriptGenerateAVideo() {
        val mobile = "13800070101"
        TestSession.signIn(mobile)
        // Seeded before the maker opens, so the voice is already on the server when the screen
        // loads; the returned audioId is compared with the task at the end.
        val audioId = DigitalHumanSeeds.clonedVoice(mobile, store.accountFor(mobile).id)
        val activity = open()
        pickPhoto(activity, 900, 1800)
        // the photo is uploaded first, then the agreement asks
        assertTrue(Screen.has("数字人使用须知"))
        Screen.tap("同意")
        // single() fails unless exactly one upload was stored for this account.
        val media = DigitalHumanSeeds.space(mobile).media.single()
        // mediaUrl has the form baseUrl + "files/" + key, as DigitalHumanSeeds.upload builds it,
        // so the text after "/files/" is the store key.
        val bytes = store.objectBytes(media.mediaUrl.substringAfter("/files/"))
        // With inJustDecodeBounds set, decodeByteArray fills only outWidth and outHeight and
        // allocates no bitmap.
        val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            .also { BitmapFactory.decodeByteArray(bytes, 0, bytes.size, it) }
        // 900x1800 is stored as 900x1600, the height cut to a 9:16 ratio: 900 × 16 / 9 = 1600.
        assertEquals("900x1600", "${size.outWidth}x${size.outHeight}")

        // invisible characters are dropped and a right-to-left run is put back in reading order
        Screen.type("大家好\u200B，我是\u202E人字数\u202C。")
        assertTrue(Screen.has("大家好，我是数字人。"))
        assertTrue(Screen.has("预计生成时间约30分钟"))
        activity.snapshot("digital-human-maker")

        // a new account has no points: the try ends at the points dialog
        Screen.tap("生成视频")
        settle(1000)
        // The confirmation quotes the cost before any point check; the shortage shows only after
        // confirming.
        assertTrue(Screen.has("本次生成预计消耗3积分，确定生成吗？"))
        Screen.tap("确定")
        settle(1000)
        assertTrue(Screen.has("您的积分不足，解锁更多积分"))
        activity.snapshot("digital-human-points")
        Screen.tap("去充值")
        assertEquals(VipPointActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // A refused try must leave no task on the server.
        assertTrue(DigitalHumanSeeds.space(mobile).tasks.isEmpty())

        // with points (seeded here) the same try is generated and My works opens
        DigitalHumanSeeds.seedPoints(mobile, 10)
        Screen.tap("生成视频")
        settle(1000)
        Screen.tap("确定")
        settle(1000)
        Screen.tap("查看作品")
        assertEquals(MyWorksActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // Opening My works also closes the maker.
        assertTrue(activity.isFinishing)
        val task = DigitalHumanSeeds.space(mobile).tasks.single()
        // The task carries the cleaned script text, not the typed one, together with the uploaded
        // photo and the seeded voice.
        assertEquals(listOf("大家好，我是数字人。", media.mediaUrl, audioId), listOf(task.text, task.mediaUrl, task.audioId))
        // usedPoint equals the cost quoted in the confirmation dialog.
        assertEquals(3, store.accountFor(mobile).usedPoint)
    }

    @Test
    fun smallPhotoIsRefusedAndDisagreeingDeletesTheUpload() {
        val mobile = "13800070102"
        TestSession.signIn(mobile)
        val activity = open()
        // 700 is below the minimum width of 720, so the photo is refused before any upload.
        pickPhoto(activity, 700, 1300)
        assertEquals("上传图片最小尺寸为 720*1280", ShadowToast.getTextOfLatestToast())
        assertTrue(DigitalHumanSeeds.space(mobile).media.isEmpty())

        // Exactly 720x1280 is the smallest accepted size and is uploaded.
        pickPhoto(activity, 720, 1280)
        assertEquals(1, DigitalHumanSeeds.space(mobile).media.size)
        Screen.tap("不同意")
        // Gives the delete request time to reach the server.
        settle(1500)
        assertTrue(DigitalHumanSeeds.space(mobile).media.isEmpty())
        // nothing to generate from
        Screen.tap("生成视频")
        // After the upload is deleted the maker has no photo, so generating stops at a toast.
        assertEquals("请先上传形象照片", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun videoAvatarAsksTheAgreementBeforeUploadingAndAVoiceCanBeDeleted() {
        val mobile = "13800070103"
        TestSession.signIn(mobile)
        // With a voice already cloned, the clone card is hidden until the voice is deleted.
        DigitalHumanSeeds.clonedVoice(mobile, store.accountFor(mobile).id)
        val activity = open()
        // The video tab's upload goes through two notice steps before its confirm launches the
        // picker.
        Screen.tap("视频数字人")
        Screen.tap("上传视频")
        Screen.tap("下一步")
        Screen.tap("下一步")
        Screen.tap("我已知晓，上传视频")
        val clip = File(activity.cacheDir, "pick.mp4")
        // Needs ffmpeg on the PATH; it writes a 2-second 360x640 test pattern at 25 fps, and a
        // non-zero exit fails the test on the next assert.
        val ffmpeg = ProcessBuilder(
            "ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=360x640:rate=25:duration=2",
            "-pix_fmt", "yuv420p", clip.path
        ).start()
        assertEquals(0, ffmpeg.waitFor())
        pick(activity, clip)
        // nothing is uploaded until the user agrees
        assertTrue(DigitalHumanSeeds.space(mobile).media.isEmpty())
        Screen.tap("同意")
        settle(2500)
        val media = DigitalHumanSeeds.space(mobile).media.single()
        assertEquals(2, media.fileType)
        // The stored duration is in milliseconds and matches the 2-second clip.
        assertEquals(2000L, media.duration)
        Screen.type("视频数字人的文案")
        // The estimate for a video avatar, 5 minutes, differs from the 30 minutes shown for a
        // photo.
        assertTrue(Screen.has("预计生成时间约5分钟"))

        // the voice goes on the server too, and the clone card comes back
        assertFalse(Screen.has("克隆我的声音"))
        // the voice card's icons have no text: its delete button is the last of them
        Screen.tapIcon(Screen.iconButtons().last())
        Screen.tap("删除")
        settle(1000)
        // Deleting the voice removes it from the server, not only from the screen.
        assertTrue(DigitalHumanSeeds.space(mobile).voices.isEmpty())
        assertTrue(Screen.has("克隆我的声音"))
    }
}
