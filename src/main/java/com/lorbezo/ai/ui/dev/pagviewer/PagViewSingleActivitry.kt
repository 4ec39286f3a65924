/*
 * Registers two fonts from assets, loads a PAG composition, rewrites the text of its editable text
 * layers 0 and 1, then plays it full-screen in a PAGView hosted inside Compose. If the load fails,
 * the activity shows a toast and finishes before any UI is set. When the composition is disposed,
 * the view is stopped and its cache freed.
 */
package com.lorbezo.ai.ui.dev.pagviewer

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView
import com.lorbezo.ai.base.BaseAppCompatActivity
import org.libpag.PAGFile
import org.libpag.PAGFont
import org.libpag.PAGView

class PagViewSingleActivitry : BaseAppCompatActivity() {

    private companion object {
        // PAG 资源
        const val PAG_ASSET_PATH = "effects/Ani424.pag"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 注册所需字体
        PAGFont.RegisterFont(assets, "fonts/USMCCyuanjiantecu.otf")
        PAGFont.RegisterFont(assets, "fonts/YSZYBBT.TTF")

        // 加载 PAG 合成
        val file = PAGFile.Load(assets, PAG_ASSET_PATH)
        // A null result means the asset could not be loaded; returning here keeps setContent from
        // running without a composition.
        if (file == null) {
            toast("PAG 文件加载失败")
            finish()
            return
        }

        // 可选：替换文字组
        replaceText(file, /*editableIndex=*/0, "饭钱VS加餐钱")
        replaceText(file, /*editableIndex=*/1, "领养老金的秘诀")

        setContent {
            MaterialTheme {
                androidx.compose.foundation.layout.Box(
                    modifier = androidx.compose.ui.Modifier
                        .fillMaxSize()
                        .background(Color.White)
                ) {

                    // 维护一个对 PAGView 的引用
                    var pagView: PAGView? = null

                    AndroidView(
                        factory = { ctx ->
                            PAGView(ctx).apply {
                                // In libpag a repeat count of 0 means the animation loops
                                // indefinitely.
                                setRepeatCount(0)
                                setScaleMode(2)
                                setComposition(file)
                                play()
                                // Keeps the created view so the onDispose block below can reach
                                // it; it stays null if the factory never ran.
                                pagView = this
                            }
                        },
                        modifier = androidx.compose.ui.Modifier.fillMaxSize()
                    )

                    // 在组合中安全停止并释放
                    DisposableEffect(Unit) {
                        // Safe calls cover the case where no view was ever created, so disposal
                        // then does nothing.
                        onDispose {
                            pagView?.stop()
                            pagView?.freeCache()
                        }
                    }
                }
            }
        }
    }

    /**
     * When getTextData returns null for the index, the call changes nothing; otherwise the text is
     * set and written back to that layer.
     */
    private fun replaceText(pagFile: PAGFile, editableIndex: Int, text: String) {
        pagFile.getTextData(editableIndex)?.let { textData ->
            textData.text = text
            pagFile.replaceText(editableIndex, textData)
        }
    }

    override fun enableAutoUpdateCheck(): Boolean {
        return false
    }

}
