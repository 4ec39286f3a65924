/*
 * Drives the template viewer opened from the PAG demo menu. It checks the listed picture slots and
 * metadata, then replaces slot #0 with a red PNG returned through the activity result registry. It
 * deletes the range from 1 s to 2 s and expects the duration to drop to 3 s. Last, it exports at
 * 180x320 with FFmpeg and expects one non-empty file in the installed test media store.
 */
package com.lorbezo.ai.ui.dev.pagviewer

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.activity.ComponentActivity
import com.lorbezo.ai.AppTestRunner
import com.lorbezo.ai.TestMediaStore
import com.lorbezo.ai.composeTexts
import com.lorbezo.ai.descendants
import com.lorbezo.ai.settle
import com.lorbezo.ai.settleUntil
import com.lorbezo.ai.snapshot
import com.lorbezo.ai.tap
import com.lorbezo.ai.type
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.libpag.PAGFile
import org.libpag.PAGView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The template viewer runs its picks and exports in coroutines, so it is driven through semantics, without a Compose test clock. */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ViewerSampleActivityTest {

    private fun Activity.texts() = window.decorView.composeTexts()

    @Test
    fun viewerReplacesPickedPictureDeletesRangeAndExports() {
        // The test media store is installed first, so the export's gallery row lands in it and can
        // be checked at the end.
        val gallery = TestMediaStore.install()
        val picture = File(RuntimeEnvironment.getApplication().cacheDir, "pick.png")
        picture.outputStream().use {
            Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val menu = Robolectric.buildActivity(PagViewerDemoActivity::class.java).setup().get()
        settle(300)
        menu.tap("模板素材替换")
        val intent = shadowOf(menu).nextStartedActivity
        assertEquals(ViewerSampleActivity::class.java.name, intent.component!!.className)
        val viewer = Robolectric.buildActivity(ViewerSampleActivity::class.java, intent).setup().get()
        settle(500)
        // This PAGFile is captured before any edit, and the duration check later reads this same
        // object, so deletion must change the loaded composition itself.
        val file = viewer.window.decorView.descendants().filterIsInstance<PAGView>().single().composition as PAGFile
        assertTrue(viewer.texts().toString(), viewer.texts().containsAll(listOf("#0 照片1", "#1 照片2", "模板元数据：图层 1，Marker 1")))

        // the first picture is replaced by one picked in the system picker
        viewer.tap("替换")
        val request = shadowOf(viewer).nextStartedActivityForResult
        (viewer as ComponentActivity).activityResultRegistry
            .dispatchResult(request.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        settleUntil { viewer.texts().any { it.startsWith("已替换 #0 ") } }
        // The screen shows the replacement under a name starting with "pagviewer_" and ending with
        // the picked file's name.
        assertTrue(viewer.texts().toString(), viewer.texts().any { it.startsWith("pagviewer_") && it.endsWith("_pick.png") })

        // 1 s to 2 s is cut out of the 4 s template
        viewer.type("删除开始(秒)", "1")
        viewer.tap("删除")
        // Duration is in microseconds: a 4 s template minus 1 s leaves 3 000 000.
        assertEquals(3_000_000L, file.duration())
        assertTrue(viewer.texts().toString(), "已删除 1.00s~2.00s，当前时长 3.00s" in viewer.texts())
        viewer.snapshot("pagviewer-viewer")

        // a small FFmpeg export lands in the gallery
        viewer.type("导出宽", "180")
        viewer.type("导出高", "320")
        viewer.tap("FFmpeg")
        viewer.tap("开始导出")
        // The wait ends on success or failure text, within 60 s.
        settleUntil(60_000) { viewer.texts().any { it.startsWith("导出成功") || it.startsWith("导出失败") } }
        val status = viewer.texts().first { it.startsWith("导出成功") || it.startsWith("导出失败") }
        assertTrue(status, status.startsWith("导出成功，已保存到系统相册: content://") && "FFmpeg · 180x320 · 72 帧" in status)
        // single() requires exactly one gallery row, and the file behind it must have data.
        assertTrue(gallery.file(gallery.rows.keys.single()).length() > 0)
    }
}
