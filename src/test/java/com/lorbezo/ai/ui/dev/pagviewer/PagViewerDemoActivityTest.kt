/*
 * Tests two screens reached from the PAG viewer demo menu. The single-file player must be playing
 * a PAGView whose first two text layers carry replaced texts. The crop debugging screen must load
 * its default template, then switch template, canvas ratio and anchor through the control-centre
 * dialogs. Each change is checked against the info lines the screen prints and the view's size and
 * layer bounds. The Compose clock auto-advances here, and settleWithCompose interleaves app time
 * with Compose idling.
 */
package com.lorbezo.ai.ui.dev.pagviewer

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lorbezo.ai.AppTestRunner
import com.lorbezo.ai.composeTexts
import com.lorbezo.ai.descendants
import com.lorbezo.ai.settle
import com.lorbezo.ai.snapshot
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.libpag.PAGFile
import org.libpag.PAGView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PagViewerDemoActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun menuOpensSingleFilePlayerWithReplacedTexts() {
        val menu = Robolectric.buildActivity(PagViewerDemoActivity::class.java).setup().get()
        menu.snapshot("pagviewer-menu")
        compose.onNodeWithText("单文件播放").performClick()
        val intent = shadowOf(menu).nextStartedActivity
        assertEquals(PagViewSingleActivitry::class.java.name, intent.component!!.className)

        val player = Robolectric.buildActivity(PagViewSingleActivitry::class.java, intent).setup().get()
        settle(300)
        assertFalse(player.isFinishing)
        // single() fails unless exactly one PAGView is in the window.
        val view = player.window.decorView.descendants().filterIsInstance<PAGView>().single()
        assertTrue(view.isPlaying)
        // The composition must be a PAGFile, and text layers 0 and 1 are read back from it.
        val file = view.composition as PAGFile
        assertEquals("饭钱VS加餐钱", file.getTextData(0).text)
        assertEquals("领养老金的秘诀", file.getTextData(1).text)
    }

    /** Lets app time and Compose's own clock (it lays out the resized viewport) run for about [ms]. */
    private fun settleWithCompose(ms: Long = 1000) = repeat((ms / 100).toInt()) {
        // For ms = 1000 there are 10 rounds of settle(100) plus waitForIdle. Below 100 ms, no
        // rounds run at all.
        settle(100)
        compose.waitForIdle()
    }

    @Test
    fun cropScreenLoadsNamedTemplateAndChangesRatioAndAnchor() {
        val menu = Robolectric.buildActivity(PagViewerDemoActivity::class.java).setup()
        compose.onNodeWithText("裁剪模板调试").performClick()
        val intent = shadowOf(menu.get()).nextStartedActivity
        assertEquals(CropSampleActivity::class.java.name, intent.component!!.className)
        menu.pause().stop().destroy()
        val crop = Robolectric.buildActivity(CropSampleActivity::class.java, intent).setup().get()
        settleWithCompose()
        val view = crop.window.decorView.descendants().filterIsInstance<PAGView>().single()
        // info returns the first Compose text with the given prefix. It throws if no such line
        // exists, which fails the test.
        val info = { prefix: String -> crop.window.decorView.composeTexts().first { it.startsWith(prefix) } }
        // The screen opens with its default template and reports that template's size.
        assertEquals("当前资源：全.pag · 模板尺寸=720x1280", info("当前资源："))
        // the summary card opens the control center, whose entries open the other dialogs
        val controlCenter = { action: String ->
            compose.onNode(hasText(" · 正式API", substring = true)).performClick()
            compose.onNodeWithText(action).performClick()
        }

        // a second named template brings its own rule: top aligned on a 10:16 canvas
        controlCenter("切换模板")
        // controlCenter taps the summary card, matched by a substring of its text, then the named
        // entry. The template is then chosen by its name in the list that opens.
        compose.onNodeWithText("上-横.pag").performClick()
        settleWithCompose()
        assertTrue(info("命名规则："), info("命名规则：").startsWith("命名规则：居上横向安全区"))
        assertEquals("对齐模式：居上", info("对齐模式："))
        // The expected size is read from the laid-out view, so the check holds at whatever pixel
        // size the canvas takes.
        assertEquals("画布比例：10:16 · 画布尺寸=${view.width}x${view.height}", info("画布比例："))
        assertTrue(info("裁剪："), info("裁剪：").startsWith("裁剪：左右完整 · 上下裁剪"))

        // a narrower canvas crops the sides instead
        controlCenter("画布比例")
        compose.onNodeWithText("8:16").performClick()
        settleWithCompose()
        assertEquals("画布比例：8:16 · 画布尺寸=${view.width}x${view.height}", info("画布比例："))
        // 8:16 means the height is twice the width, with up to 2 px off for rounding. For example,
        // a width of 360 allows a height from 718 to 722.
        assertTrue(abs(view.width * 2 - view.height) <= 2)
        assertTrue(info("裁剪："), info("裁剪：").startsWith("裁剪：左右裁剪 · 上下完整"))

        // right aligned: the picture's right edge is the canvas's
        controlCenter("对齐方式")
        compose.onNodeWithText("居右").performClick()
        settleWithCompose()
        assertEquals("对齐模式：居右", info("对齐模式："))
        val picture = (view.composition as PAGFile).getLayersByName("主体图").single()
        // Right alignment puts the picture layer's right edge on the view's width, within half a
        // pixel.
        assertEquals(view.width.toFloat(), view.getBounds(picture).right, 0.5f)
        crop.snapshot("pagviewer-crop")
    }
}
