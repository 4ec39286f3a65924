package com.lorbezo.ai.ui.cover

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import com.lorbezo.ai.AppTestRunner
import com.lorbezo.ai.settle
import com.lorbezo.ai.settleUntil
import com.lorbezo.ai.snapshot
import com.lorbezo.ai.ui.record.EditorTakes
import com.lorbezo.ai.ui.record.RecordFinishActivity
import com.lorbezo.ai.util.MMKVUtils
import com.lorbezo.ai.util.VideoUtil
import com.lorbezo.stub.StubServer
import org.junit.Assert.assertEquals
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

@RunWith(AppTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class CoverDesignActivityTest {

    private lateinit var take: EditorTakes.Take
    private lateinit var editor: RecordFinishActivity
    private lateinit var started: Intent
    private lateinit var cover: CoverDesignActivity

    /** Opens the cover design from the editor's cover button; the host reads 15 frames of the take (a red figure on green). */
    private fun openFromEditor(phone: String): CoverDesignActivity {
        take = EditorTakes.take(phone)
        val frame = Bitmap.createBitmap(180, 320, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.rgb(0, 160, 60))
            Canvas(this).drawOval(50f, 60f, 130f, 330f, Paint().apply { color = Color.RED })
        }
        for (i in 0 until 15) ShadowMediaMetadataRetriever.addFrame(take.file.absolutePath, 900_000L + 3_100_000L * i / 15, frame)
        editor = EditorTakes.open(take.intent)
        editor.binding.editCoverLl.performClick()
        started = shadowOf(editor).nextStartedActivityForResult.intent
        assertEquals(take.file.absolutePath, started.getStringExtra(CoverDesignActivity.EXTRA_VIDEO_PATH))
        return Robolectric.buildActivity(CoverDesignActivity::class.java, started).setup().get()
    }

    private fun waitFor(label: String) = settleUntil { EditorTakes.shown().any { it.startsWith(label) } }

    /** Steps 1 and 2: a template, then a frame of the take. */
    private fun templateAndFrame(template: Int) {
        settleUntil { EditorTakes.clickables() > 2 }
        cover.snapshot("cover-step1")
        // back, next, then the templates as pictures
        EditorTakes.tapNth(2 + template)
        EditorTakes.tap("下一步")
        waitFor("从视频选择")
        EditorTakes.tap("从视频选择")
        waitFor("封面制作2/3")
        settle(1500)
        EditorTakes.tap("下一步")
        waitFor("封面制作3/3")
    }

    /** A template, a frame and a retyped title make a cover in the gallery that the editor then plays first. */
    @Test
    fun coverFromTemplateAndFrameIsSavedAndIntroducesTheTake() {
        cover = openFromEditor("13800000621")
        templateAndFrame(0)
        // step 3 starts from the script's title
        waitFor("收起")
        EditorTakes.type(EditorTakes.TITLE, "三件事")
        EditorTakes.tap("收起")
        cover.snapshot("cover-step3")
        shadowOf(cover.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        EditorTakes.tap("完成")
        settleUntil(10_000) { cover.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(cover).resultCode)
        // the cover is kept beside the take for the editor
        assertTrue(VideoUtil.getCoverSidecarFile(take.file.absolutePath)!!.exists())

        shadowOf(editor).receiveResult(started, Activity.RESULT_OK, null)
        // the result rebuilds the preview; play waits for that build, so the tap comes after it
        settleUntil { !editor.isPagRebuilding }
        editor.binding.ivPlayCb.performClick()
        settle(300)
        assertEquals(View.VISIBLE, editor.binding.coverOverlayIv.visibility)
    }

    /** A portrait template uploads the frame for a cut-out and offers the outline effects. */
    @Test
    fun portraitTemplateCutsOutThePersonWithAnOutline() {
        MMKVUtils.put("cover_person_effect_switch_enabled", true)
        cover = openFromEditor("13800000622")
        templateAndFrame(1)
        settleUntil { EditorTakes.shown().any { it.startsWith("切换效果：") } && "人像处理中，请稍后..." !in EditorTakes.shown() }
        val store = StubServer.shared().store
        assertTrue(synchronized(store) { store.objects.keys.any { it.startsWith("cover/human_segment/input_image/${take.uid}_") } })
        // the template's person layer asks for the smooth outline
        assertTrue("切换效果：光滑描边" in EditorTakes.shown())
        cover.snapshot("cover-portrait")
        shadowOf(cover.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        EditorTakes.tap("完成")
        settleUntil(10_000) { cover.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(cover).resultCode)
    }
}
