/*
 * Tests the image segmentation and cover demos against a local stub server's object store. A
 * generated PNG of a red square on white is stored and its URL given to the segment demo. The
 * result image, fetched back from the store, must have a transparent corner and a red centre. A
 * missing object must produce a toast naming its URL and no result line. The cover demo gets a
 * picked file through the activity result registry and must report completion for two outline
 * styles.
 */
package com.lorbezo.ai.ui.dev

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.lorbezo.ai.AppTestRunner
import com.lorbezo.ai.TestSession
import com.lorbezo.ai.composeTexts
import com.lorbezo.ai.settleUntil
import com.lorbezo.ai.snapshot
import com.lorbezo.stub.StubServer
import java.io.ByteArrayOutputStream
import java.io.File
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
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1600dp-xhdpi")
class SegmentDemoActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Object URLs here are built as store.baseUrl + "aliyun/oss/" + key, and keys are recovered by
     * stripping that same prefix.
     */
    private val store = StubServer.shared().store

    /** A white picture with a red figure in its middle, as PNG. */
    private fun person(w: Int, h: Int): ByteArray {
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        // The red square covers the middle half. For 40×40, x and y run from 10 to 29, so pixel
        // (1,1) is white background and (20,20) is red.
        for (x in w / 4 until w * 3 / 4) for (y in h / 4 until h * 3 / 4) bitmap.setPixel(x, y, Color.RED)
        // PNG is lossless, so the quality argument of 100 has no effect on the bytes.
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    private fun Activity.texts() = window.decorView.composeTexts()

    /** Runs the looper and the Compose clock together until [done]: backend answers arrive and the screen redraws. */
    private fun until(ms: Long = 20_000, done: () -> Boolean) = settleUntil(ms) { compose.mainClock.advanceTimeBy(100); done() }

    @Test
    fun segmentsPictureByUrlThroughAliyunSdk() {
        compose.mainClock.autoAdvance = false
        store.putObject("demo/person.png", person(40, 40), "image/png", 0)
        val demo = Robolectric.buildActivity(SegmentDemoActivity::class.java).setup().get()
        compose.mainClock.advanceTimeBy(500)
        // The URL field is the only node with a set-text action. Replacing its text clears any
        // default before the URL goes in.
        compose.onNode(hasSetTextAction()).performTextReplacement(store.baseUrl + "aliyun/oss/demo/person.png")
        compose.onNodeWithText("分割（输出 mask 图片 URL）").performClick()
        // The wait also ends on a timing line alone, so a run without a result URL finishes early,
        // and the assertion below reports the screen texts.
        until { demo.texts().any { it.startsWith("结果 URL：") || it.startsWith("耗时") } }
        demo.snapshot("segment-demo")
        // If no result line exists, toString() yields "null", which fails the startsWith check
        // with the screen texts in the message.
        val url = demo.texts().firstOrNull { it.startsWith("结果 URL：") }.toString().removePrefix("结果 URL：")
        assertTrue(demo.texts().toString(), url.startsWith(store.baseUrl))
        // the stand-in cut the figure out: background transparent, figure kept
        val cut = store.objectBytes(url.removePrefix(store.baseUrl + "aliyun/oss/"))
        val result = BitmapFactory.decodeByteArray(cut, 0, cut.size)
        // Alpha 0 at (1,1) means the background was removed; (20,20) lies inside the 10 to 29
        // square, so the red there must be kept.
        assertEquals(0, Color.alpha(result.getPixel(1, 1)))
        assertEquals(Color.RED, result.getPixel(20, 20))
    }

    @Test
    fun missingPictureIsToastedWithoutResult() {
        compose.mainClock.autoAdvance = false
        val demo = Robolectric.buildActivity(SegmentDemoActivity::class.java).setup().get()
        compose.mainClock.advanceTimeBy(500)
        compose.onNode(hasSetTextAction()).performTextReplacement(store.baseUrl + "aliyun/oss/demo/missing.png")
        compose.onNodeWithText("分割（输出 mask 图片 URL）").performClick()
        // The wait ends on the first toast of any kind, and the next line checks which one it was.
        until { ShadowToast.getTextOfLatestToast() != null }
        // the picture is fetched before any upload: its absence is what the toast names
        assertEquals(store.baseUrl + "aliyun/oss/demo/missing.png", ShadowToast.getTextOfLatestToast())
        // A failed fetch must leave no result line on screen.
        assertTrue(demo.texts().none { it.startsWith("结果 URL：") })
    }

    @Test
    fun coverDemoCutsOutPickedPictureAndSwitchesOutline() {
        compose.mainClock.autoAdvance = false
        TestSession.signIn("13800110059")
        // A 120×160 picture with its red square from (30,40) to (89,119) is written where the
        // picker result can point to it.
        val picked = File(RuntimeEnvironment.getApplication().cacheDir, "picked.png").apply { writeBytes(person(120, 160)) }
        val demo = Robolectric.buildActivity(CoverDemoActivity::class.java).setup().get()
        // done never returns true, so this just runs the full 500 ms of looper and Compose time.
        until(500) { false }
        compose.onNodeWithText("选择图片").performClick()
        val pick = shadowOf(demo).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // The pick is delivered through the activity's result registry, as the system picker would
        // return it.
        demo.activityResultRegistry.dispatchResult(pick.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // The wait ends on either a success or a failure text, so a failed run still stops before
        // 30 s.
        until(30_000) { demo.texts().any { it.startsWith("处理完成") || it.contains("失败") } }
        demo.snapshot("cover-demo")
        // Torn-paper outline is the style the screen reports for the first result, before any
        // outline is chosen.
        assertTrue(demo.texts().toString(), demo.texts().contains("处理完成：撕纸描边"))
        // another outline re-renders the same cut-out
        compose.onNodeWithText("平滑描边").performClick()
        // One frame lets the click take effect before the polling starts.
        compose.mainClock.advanceTimeBy(100)
        until { demo.texts().contains("处理完成：平滑描边") }
        assertTrue(demo.texts().contains("处理完成：平滑描边"))
    }
}
