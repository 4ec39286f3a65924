/*
 * Shows a Compose list of developer demo and debug entries and handles each click. The entry list
 * is built lazily, once per activity instance. Each DevEntry either runs its action lambda, which
 * takes precedence, or starts its target activity by class. An entry with neither shows a
 * placeholder toast. The actions clear a stored MMKVUtils flag or flip
 * AiChatServiceSettings.serviceMode.
 */
package com.lorbezo.ai.ui.dev

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import com.lorbezo.ai.base.BaseAppCompatActivity
import com.lorbezo.ai.ui.aichat.AiChatActivity
import com.lorbezo.ai.ui.aichat.AiChatServiceSettings
import com.lorbezo.ai.ui.home.WebActivity
import com.lorbezo.ai.ui.dev.pagviewer.PagViewerDemoActivity
import com.lorbezo.ai.ui.dev.pip.PipDemoActivity
import com.lorbezo.ai.util.MMKVUtils

/**
 * 内部测试页入口。列表里挂着各个 demo / 调试页面。
 */
class DevActivity : BaseAppCompatActivity() {

    /**
     * Built on first access, which happens inside setContent. The lambdas capture this activity
     * for their Intents and toasts. List order is the order in which entries are displayed.
     */
    private val entries: List<DevEntry> by lazy {
        listOf(
            DevEntry("H5 JSBridge Demo（本地）", action = {
                val intent = Intent(this, WebActivity::class.java).apply {
                    // The base URL comes from the JVM system property "api.base.url", with a
                    // hardcoded fallback. The page path is appended by plain concatenation, so the
                    // base must end with a slash.
                    putExtra("url", System.getProperty("api.base.url", "http://192.168.1.8:8080/") + "debug/pages/api.html")
                    putExtra("title", "JSBridge Demo")
                }
                startActivity(intent)
            }),
            DevEntry("图像分割 Demo", target = SegmentDemoActivity::class.java),
            DevEntry("封面 Demo", target = CoverDemoActivity::class.java),
            DevEntry("录音降噪 Demo", target = NoiseReductionDemoActivity::class.java),
            DevEntry("画中画 Demo", target = PipDemoActivity::class.java),
            DevEntry("PAGViewer Demo", target = PagViewerDemoActivity::class.java),
            DevEntry("清除数字人水印弹窗跳过标记", action = {
                MMKVUtils.remove("digital_watermark_dialog_skipped")
                toast("已清除，下次「一键合成」与「保存到相册」均会重新弹出水印选择弹窗")
            }),
            DevEntry("切换 AI 会话服务（自有 / Coze）", action = {
                val next = AiChatServiceSettings.serviceMode.toggled()
                AiChatServiceSettings.serviceMode = next
                toast("AI 会话服务已切换为「${next.displayName}」")
            }),
            DevEntry("AI 对话页", target = AiChatActivity::class.java),
        )
    }

    /**
     * Returns false, which turns off the base activity's auto update check hook for this page.
     */
    override fun enableAutoUpdateCheck(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                DevScreen(
                    entries = entries,
                    onBack = { finish() },
                    onEntryClick = { entry ->
                        when {
                            // The action is checked first, so an entry that has both an action and
                            // a target only runs the action. The smart cast on entry.action works
                            // because DevEntry properties are vals.
                            entry.action != null -> entry.action.invoke()
                            // Only reached when action is null. An entry with neither field set
                            // falls through to the placeholder toast.
                            entry.target != null -> startActivity(Intent(this, entry.target))
                            else -> toast("待添加")
                        }
                    },
                )
            }
        }
    }
}
