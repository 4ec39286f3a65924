package com.lorbezo.ai.ui.dev.pagviewer

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lorbezo.ai.AppTestRunner
import com.lorbezo.ai.descendants
import com.lorbezo.ai.settle
import com.lorbezo.ai.snapshot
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
        val view = player.window.decorView.descendants().filterIsInstance<PAGView>().single()
        assertTrue(view.isPlaying)
        val file = view.composition as PAGFile
        assertEquals("饭钱VS加餐钱", file.getTextData(0).text)
        assertEquals("领养老金的秘诀", file.getTextData(1).text)
    }
}
