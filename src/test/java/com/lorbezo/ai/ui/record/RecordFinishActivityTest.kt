package com.lorbezo.ai.ui.record

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import com.google.gson.Gson
import com.lorbezo.ai.AppTestRunner
import com.lorbezo.ai.R
import com.lorbezo.ai.bean.ClipsInfo
import com.lorbezo.ai.bean.PersonalCard
import com.lorbezo.ai.dao.LocalScriptDatabase
import com.lorbezo.ai.descendants
import com.lorbezo.ai.settle
import com.lorbezo.ai.snapshot
import com.lorbezo.ai.ui.pip.PipDesignActivity
import com.lorbezo.ai.ui.pip.PipTemplates
import com.lorbezo.ai.ui.record.EditorTakes.overlayTexts
import com.lorbezo.ai.ui.record.EditorTakes.texts
import com.lorbezo.ai.util.MMKVUtils
import com.lorbezo.ai.util.VideoUtil
import com.lorbezo.ai.viewWithText
import com.lorbezo.stub.EditorRoutes
import com.lorbezo.stub.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.libpag.PAGFile
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class RecordFinishActivityTest {

    private val title = EditorTakes.TITLE
    private val sub = EditorTakes.SUB_TITLE

    private fun RecordFinishActivity.draft() = runBlocking {
        LocalScriptDatabase.getDatabase(this@draft).scriptDao().getAllByUserId(MMKVUtils.getInt("user_id").toString(), null)
    }

    /** Answers the watermark choice of the first compose. */
    private fun chooseWatermark(id: Int) {
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(id).performClick()
        dialog.findViewById<View>(R.id.tv_save).performClick()
    }

    /** The take plays under the title and subtitle layers; a style restyles them; a cover shows first. */
    @Test
    fun previewShowsTitleAndSubtitleLayersStyleAndCoverIntro() {
        val take = EditorTakes.take("13800000601")
        VideoUtil.saveCoverSidecar(take.file.absolutePath, Bitmap.createBitmap(18, 32, Bitmap.Config.ARGB_8888))
        val a = EditorTakes.open(take.intent)
        assertEquals(4000L, a.player!!.duration)
        assertEquals(listOf(title, sub, "今天讲个税", "一定要注意这三件事情", "最后记得提交").sorted(), a.overlayTexts().sorted())
        // the first build keeps the take as a draft of this script
        assertEquals(take.file.absolutePath, a.draft().single().localUrl)

        a.binding.editStyleLl.performClick()
        settle(500)
        a.binding.styleViewPager.descendants().first { it.id == R.id.template_container }.performClick()
        settle(1500)
        assertEquals(14, a.selectedStyleId)
        // style 14 splits a line of ten characters over the two text layers of its A template
        assertTrue(a.overlayTexts().toString(), a.overlayTexts().containsAll(listOf("一定要注意", "这三件事情", "今天讲个税")))
        a.snapshot("editor-style")

        a.binding.ivPlayCb.performClick()
        settle(300)
        assertEquals(View.VISIBLE, a.binding.coverOverlayIv.visibility)
        settle(1200)
        assertEquals(View.GONE, a.binding.coverOverlayIv.visibility)
        assertTrue(a.player!!.playWhenReady)
    }

    /** One tap sends the subtitles to the styling task, polls it, and builds highlight and effect layers. */
    @Test
    fun oneTapStyleBuildsHighlightAndEffectLayersThenComposes() {
        val take = EditorTakes.take("13800000602")
        val a = EditorTakes.open(take.intent)
        a.binding.btnFinish.performClick()
        chooseWatermark(R.id.ll_none)
        settle(1000)
        assertEquals(View.VISIBLE, a.binding.progressLl.visibility)
        a.snapshot("editor-composing")
        settle(8000)
        val task = EditorRoutes.state(StubServer.shared().store).tasks.values.single { it.userId == take.uid }
        assertTrue(task.polls >= 3)
        assertTrue(task.output.contains("一定要注意这三件事情"))
        val comp = RecordFinishViewModel.pagComposition!!
        val files = (0 until comp.numChildren()).map { comp.getLayerAt(it) as PAGFile }
        // the words the task marked are highlighted in their subtitle layer
        val emphasised = files.single { it.numTexts() > 0 && it.getTextData(0).text == "一定要注意这三件事情" }
        assertEquals(1, emphasised.getTextData(0).characterStyleRuns.size)
        // two emphasis effects play the take inside their image layers
        assertEquals(2, files.count { it.numImages() > 0 })
        // composing stops where the host's MediaExtractor finds no track in real media
        assertEquals("合成失败，请重试", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, a.binding.progressLl.visibility)
        assertFalse(a.isComposeFinished)
    }

    /** A styling task the backend no longer knows fails the compose and stops the polling. */
    @Test
    fun lostStylingTaskFailsTheCompose() {
        val take = EditorTakes.take("13800000612")
        val a = EditorTakes.open(take.intent)
        a.binding.btnFinish.performClick()
        chooseWatermark(R.id.ll_none)
        settle(1000)
        val tasks = EditorRoutes.state(StubServer.shared().store).tasks
        synchronized(StubServer.shared().store) { tasks.values.removeIf { it.userId == take.uid } }
        settle(3000)
        assertEquals("合成失败，请重试", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, a.binding.progressLl.visibility)
        assertFalse(a.checkJob!!.isActive)
    }

    /** Edit, split, delete and restore lines in the subtitle manager; deleted time is skipped. */
    @Test
    fun subtitleManagerEditsSplitsDeletesAndRestores() {
        val take = EditorTakes.take("13800000603")
        val a = EditorTakes.open(take.intent)
        a.binding.editContentLl.performClick()
        settle(800)
        EditorTakes.longPress("今天讲个税")
        EditorTakes.type("今天讲个税", "今天聊个税")
        EditorTakes.tap("确定")
        settle(800)
        assertEquals("今天聊个税", a.list!![0].text)
        assertTrue(a.overlayTexts().contains("今天聊个税"))

        EditorTakes.longPress("最后记得提交")
        EditorTakes.tap("拆分")
        EditorTakes.tap("确定")
        settle(800)
        assertEquals(listOf("今天聊个税", "一定要注意这三件事情", "最后记", "得提交"), a.list!!.map { it.text })

        EditorTakes.tick("一定要注意这三件事情")
        EditorTakes.tap("删除")
        settle(800)
        a.snapshot("editor-subtitles")
        assertTrue(a.list!![1].isDeleted)
        assertFalse(a.overlayTexts().contains("一定要注意这三件事情"))
        // a seek into the deleted line lands after it
        a.seekPlayerWithDeletedSegmentHandling(1500L, playWhenReady = false)
        assertEquals(2600L, a.player!!.currentPosition)

        EditorTakes.tap("恢复")
        settle(800)
        assertEquals(EditorTakes.LINES.map { it.first }, a.list!!.map { it.text })
        assertTrue(a.list!!.none { it.isDeleted })
    }

    /** Subtitles off in the settings, and the title edited in place goes to the backend. */
    @Test
    fun subtitleSwitchAndTitleEditInPlace() {
        val take = EditorTakes.take("13800000604")
        val a = EditorTakes.open(take.intent)
        a.binding.editContentLl.performClick()
        settle(800)
        EditorTakes.tap("字幕设置")
        EditorTakes.flipSwitch()
        settle(800)
        assertEquals(listOf(title, sub), a.overlayTexts())
        EditorTakes.tap("收起")
        settle(500)

        a.binding.editTitleLl.performClick()
        a.binding.layoutEditTitle.titleEt.setText("新标题")
        a.binding.layoutEditTitle.titleEt2.setText("副标题")
        a.binding.layoutEditTitle.ivEditTitleOk.performClick()
        settle(1500)
        assertEquals("新标题   副标题", a.binding.tvTitle.text.toString())
        assertEquals(listOf("新标题", "副标题"), a.overlayTexts())
        val saved = EditorRoutes.state(StubServer.shared().store).titles[take.logId]!!
        assertEquals("新标题", saved["title"])
        assertEquals("副标题", saved["subTitle"])
    }

    /** The stored track plays with the take; the panel changes it, its volume and its switch, and the compose gets them. */
    @Test
    fun backgroundMusicTrackVolumeAndSwitch() {
        val take = EditorTakes.take("13800000613")
        val a = EditorTakes.open(take.intent)
        // as on a device, a player started before it holds a track goes to its error state
        shadowOf(a.bgmPlayer).invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE
        a.binding.ivPlayCb.performClick()
        settle(1500)
        assertTrue(a.bgmPlayer.isPlaying)

        // the panel's wave and marquee ask for frames without end: frames keep to the emulated clock
        ShadowChoreographer.setPaused(true)
        a.binding.editMusicLl.performClick()
        settle(500)
        assertTrue(EditorTakes.shown().contains("12Mornings"))
        EditorTakes.tap("换一换")
        val picked = a.selectedMusicFileName
        assertTrue(picked, picked != "bg_music_1.m4a" && a.bgmPlayer.isPlaying)
        assertEquals(picked, a.draft().single().musicName)

        // the volume slider, once drawn, dragged past its loud end
        a.snapshot("editor-music")
        val quiet = EditorTakes.node("小").boundsInRoot
        val loud = EditorTakes.node("大").boundsInRoot
        val y = quiet.center.y
        val panel = a.binding.musicManagerComposeView
        val xs = (0..10).map { quiet.right + 20f + (loud.right - quiet.right) * it / 10 }
        xs.forEachIndexed { i, x ->
            val action = if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE
            panel.dispatchTouchEvent(MotionEvent.obtain(0L, i * 16L, action, x, y, 0))
        }
        panel.dispatchTouchEvent(MotionEvent.obtain(0L, 200L, MotionEvent.ACTION_UP, xs.last(), y, 0))
        settle(300)
        assertEquals(1f, MMKVUtils.getFloat("background_music_volume", 0.5f))
        assertEquals(1f, shadowOf(a.bgmPlayer).leftVolume)

        EditorTakes.tap("收起")
        a.binding.btnFinish.performClick()
        chooseWatermark(R.id.ll_none)
        settle(8000)
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("[COMPOSE_START]") && it.msg.contains("bgm=${File(a.cacheDir, picked)}") })

        a.binding.editMusicLl.performClick()
        settle(500)
        EditorTakes.tap("开启")
        assertFalse(a.bgmPlayer.isPlaying)
        assertFalse(MMKVUtils.getBoolean("background_music_enabled", true))
        assertTrue(EditorTakes.shown().contains("关闭"))
        // the panel leaves, and its endless animations with it, before the frames run free again
        EditorTakes.tap("收起")
        settle(500)
    }

    /** A range of lines gets a picture-in-picture clip from the design screen; it becomes a layer and can go. */
    @Test
    fun pipClipFromDesignBecomesLayerAndCanBeDeleted() {
        val take = EditorTakes.take("13800000606")
        val a = EditorTakes.open(take.intent)
        a.binding.editPipLl.performClick()
        settle(800)
        EditorTakes.tick("一定要注意这三件事情")
        EditorTakes.tap("添加画中画（已选1行）")
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(PipDesignActivity::class.java.name, started.intent.component!!.className)
        assertEquals(1300L, started.intent.getLongExtra(PipDesignActivity.EXTRA_SUBTITLE_DURATION_MS, 0))

        val image = File(a.cacheDir, "pip.png")
        image.outputStream().use { Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent()
            .putExtra(PipDesignActivity.EXTRA_TEMPLATE, PipTemplates.DEFAULT[1])
            .putExtra(PipDesignActivity.EXTRA_MEDIA_PATH, image.absolutePath)
            .putExtra(PipDesignActivity.EXTRA_IS_VIDEO, false))
        settle(1500)
        a.snapshot("editor-pip")
        assertEquals(1300L to 2600L, a.clipsList.single().let { it.startTime to it.endTime })
        val layers = a.binding.pagView.composition!!
        assertEquals(1, (0 until layers.numChildren()).count { (layers.getLayerAt(it) as PAGFile).numImages() > 0 })
        val saved = Gson().fromJson(a.draft().single().clipsText, Array<ClipsInfo>::class.java)
        assertEquals("pip/中-横.pag", saved.single().pagInfo!!.pagPath)

        EditorTakes.tap("删除")
        settle(1000)
        assertTrue(a.clipsList.isEmpty())
        assertEquals("[]", a.draft().single().clipsText)
    }

    /** The watermark is asked once; an AI choice shows its layer, and the backend keeps it. */
    @Test
    fun watermarkChoiceIsAskedOnce() {
        val take = EditorTakes.take("13800000607")
        val a = EditorTakes.open(take.intent)
        a.binding.btnFinish.performClick()
        chooseWatermark(R.id.ll_ai)
        settle(1000)
        assertEquals(View.VISIBLE, a.binding.pagViewWatermark.visibility)
        assertTrue(a.recordViewModel.composeWithWatermark)
        assertTrue(StubServer.shared().store.accountFor("13800000607").aiWatermark)
        a.finish()
        settle(8000)

        val again = EditorTakes.open(EditorTakes.take("13800000607").intent)
        val shown = ShadowDialog.getLatestDialog()
        again.binding.btnFinish.performClick()
        assertEquals(shown, ShadowDialog.getLatestDialog())
        assertEquals(View.VISIBLE, again.binding.progressLl.visibility)
    }

    /** A composed video opened from My works goes to the gallery. */
    @Test
    fun composedVideoSavesToGallery() {
        val take = EditorTakes.take("13800000608")
        MMKVUtils.put("digital_watermark_type", 0)
        val intent = Intent(take.intent).putExtra("extra_already_composed", true)
        intent.removeExtra("list")
        val a = EditorTakes.open(intent)
        assertEquals(View.GONE, a.binding.btnFinish.visibility)
        a.binding.saveAlbumBtn.performClick()
        settle(1000)
        assertEquals("视频已保存至相册", ShadowToast.getTextOfLatestToast())
        a.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use {
            assertEquals(1, it.count)
        }
    }

    /** The business card of the signed-in user is a layer of the preview. */
    @Test
    fun businessCardIsALayer() {
        val take = EditorTakes.take("13800000609")
        MMKVUtils.put("person_card_info", Gson().toJson(PersonalCard("店长", "王五", listOf("十年经验"), 1, 3)))
        val a = EditorTakes.open(take.intent)
        assertTrue(a.overlayTexts().containsAll(listOf("王五", "店长", "十年经验")))
    }

    /** Delete asks first, then removes the video on the backend and the draft. */
    @Test
    fun deleteRemovesTheVideoAndDraft() {
        val take = EditorTakes.take("13800000610")
        val a = EditorTakes.open(take.intent)
        a.binding.ivDelete.performClick()
        ShadowDialog.getLatestDialog().window!!.decorView.viewWithText("删除").performClick()
        settle(1500)
        assertNull(StubServer.shared().store.videoLogs[take.logId])
        assertTrue(a.draft().isEmpty())
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertTrue(a.isFinishing)
    }

    /** Reshooting needs a free use; with uses left the camera opens on the same script. */
    @Test
    fun reshootNeedsAFreeUse() {
        val take = EditorTakes.take("13800000611")
        val account = StubServer.shared().store.accountFor("13800000611")
        account.usedTimes = account.times.toLong()
        val a = EditorTakes.open(take.intent)
        a.binding.editMoreLl.performClick()
        settle(1500)
        assertEquals("您的次数已用完，开通会员解锁拍摄", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).nextStartedActivity)

        account.usedTimes = 0
        val b = EditorTakes.open(take.intent)
        b.binding.editMoreLl.performClick()
        settle(1500)
        val started = shadowOf(b).nextStartedActivity
        assertEquals(RecordActivity::class.java.name, started.component!!.className)
        assertTrue(started.getStringExtra("scriptBean")!!.contains(title))
    }
}
