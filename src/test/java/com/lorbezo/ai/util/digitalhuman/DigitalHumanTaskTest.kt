package com.lorbezo.ai.util.digitalhuman

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorbezo.ai.AppTestRunner
import com.lorbezo.ai.R
import com.lorbezo.ai.TestSession
import com.lorbezo.ai.settle
import com.lorbezo.ai.snapshot
import com.lorbezo.ai.ui.digital.speach.DigitalHumanSeeds
import com.lorbezo.ai.ui.myworks.MyWorksActivity
import com.lorbezo.ai.util.FragmentStateManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DigitalHumanTaskTest {
    private val store = DigitalHumanSeeds.store

    /** A video generated from a photo at [photoUrl], as the maker submits it: the task id. */
    private fun generate(mobile: String, photoUrl: String, text: String): Long {
        val accountId = TestSession.signIn(mobile)
        DigitalHumanSeeds.seedPoints(mobile, 100)
        val audioId = DigitalHumanSeeds.clonedVoice(mobile, accountId)
        return DigitalHumanSeeds.post(
            mobile, "aiVideo/videoGenerate", """{"audioId":"$audioId","mediaUrl":"$photoUrl","text":"$text","forceGenerate":0}"""
        ).getAsJsonObject("data").get("id").asLong
    }

    private fun openMyWorks(): Activity {
        FragmentStateManager.saveMyProductCheckBoxState(1)
        return Robolectric.buildActivity(MyWorksActivity::class.java).setup().get().also { settle(1500) }
    }

    private fun Activity.shown(id: Int): TextView? =
        findViewById<RecyclerView>(R.id.product_rv).getChildAt(0)?.findViewById<TextView>(id)?.takeIf { it.isShown }

    /** Lets the app poll (every 3 s of app time) until [done], for at most about a minute. */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!done() && System.currentTimeMillis() < end) settle(1000)
        assertTrue(done())
    }

    @Test
    fun finishedVideoIsDownloadedAndJoinedUpToTheImport() {
        val mobile = "13800070301"
        val accountId = store.accountFor(mobile).id
        val photo = DigitalHumanSeeds.upload(
            "digital_human/input_image/${accountId}_1.jpeg", DigitalHumanSeeds.jpeg(720, 1280), "image/jpeg", accountId
        )
        val id = generate(mobile, photo, "第一句话说完了。第二句话也说完了。")
        val works = openMyWorks()
        // polled until done
        waitFor { DigitalHumanSeeds.space(mobile).tasks.single().status == "SUCCESS" && works.shown(R.id.running_progress_tv) == null }
        assertEquals(2, DigitalHumanSeeds.space(mobile).tasks.single { it.id.toLong() == id }.videos.size)

        // coming back to My works later, a tap downloads the clips and joins them with the transitions
        val later = openMyWorks()
        later.findViewById<RecyclerView>(R.id.product_rv).getChildAt(0).performClick()
        var joined: File? = null
        waitFor {
            joined = later.externalCacheDir!!.walk().firstOrNull { it.name.startsWith("digital_human_merged_") && it.length() > 0 }
            joined != null && ShadowToast.getTextOfLatestToast() != null
        }
        val probe = ProcessBuilder(
            "ffprobe", "-v", "error", "-show_entries", "stream=codec_type:format=duration", "-of", "csv=p=0", joined!!.path
        ).start().inputStream.reader().readLines()
        assertTrue(probe.containsAll(listOf("video", "audio")))
        assertTrue(probe.last().toDouble() > 4.5)
        // the import reads its audio with MediaExtractor, which has no real media on this host: it stops there
        assertEquals("视频导入失败", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun failedVideoShowsTheReasonAndCanBeRetried() {
        val mobile = "13800070302"
        val accountId = store.accountFor(mobile).id
        // the photo is not there yet, so the first run fails
        val key = "digital_human/input_image/${accountId}_late.jpeg"
        generate(mobile, store.baseUrl + "files/" + key, "这一次会失败。")
        val works = openMyWorks()
        waitFor { works.shown(R.id.retry_generate_tv) != null }
        assertEquals("文件不存在", works.shown(R.id.generate_error_message_tv)?.text.toString())
        // a failed run gives its points back
        assertEquals(0, store.accountFor(mobile).usedPoint)
        works.snapshot("my-works-failed")

        DigitalHumanSeeds.upload(key, DigitalHumanSeeds.jpeg(720, 1280), "image/jpeg", accountId)
        works.shown(R.id.retry_generate_tv)!!.performClick()
        // queued or running again: the item shows the estimated progress
        waitFor { works.shown(R.id.running_progress_tv)?.text?.endsWith("%") == true }
        works.snapshot("my-works-generating")
        assertEquals(2, store.accountFor(mobile).usedPoint)
        waitFor { works.shown(R.id.running_progress_tv) == null && works.shown(R.id.retry_generate_tv) == null }
        assertEquals("SUCCESS", DigitalHumanSeeds.space(mobile).tasks.single().status)
    }
}
