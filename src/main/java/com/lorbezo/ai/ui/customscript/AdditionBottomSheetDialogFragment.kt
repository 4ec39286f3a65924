/*
 * Shows a bottom sheet whose Compose body lists three creation entries. Two of them start an
 * activity and then dismiss the sheet; the upload entry hands off to a VideoClipUploader held by
 * the fragment. The uploader gets two callbacks: one queues the imported file for background
 * processing in the hosting activity's lifecycleScope, and the other dismisses the sheet when
 * onCompleted fires. The uploader is released in onDestroyView, and the companion show keeps a
 * second sheet from opening under the same tag.
 */
package com.lorbezo.ai.ui.customscript

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.lorbezo.ai.R
import com.lorbezo.ai.ui.compose.extensions.clickableNoIndication
import com.lorbezo.ai.ui.digital.speach.DigitalHumanActivity
import com.lorbezo.ai.util.LogUtil
import com.lorbezo.ai.util.MMKVUtils
import com.lorbezo.ai.util.VideoAutoProcessManager
import com.lorbezo.ai.util.VideoAutoProcessResult
import com.lorbezo.ai.util.upload.UploadTaskType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * 底部导航“+”弹出的创作面板：提词拍摄（进入我的脚本，选择或编写脚本后用提词器拍摄）、
 * 上传视频（导入本地视频，生成字幕后进入剪辑）、数字人视频。
 */
class AdditionBottomSheetDialogFragment : BottomSheetDialogFragment() {

    /**
     * 导入流程跑在本面板的视图生命周期里，所以导入完成（onCompleted）前面板保持打开。
     */
    private val videoClipUploader = VideoClipUploader(
        this,
        { sourcePath, logId -> uploadImportedVideo(sourcePath, logId) },
        onCompleted = { dismissAllowingStateLoss() },
    )

    override fun getTheme(): Int = R.style.BottomSheetDialogTheme

    /**
     * A ComposeView is returned instead of an inflated layout, so the whole sheet body is drawn by
     * AdditionSheetContent.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            // Disposing with the view tree's lifecycle ties the composition to the fragment's
            // view, which can be destroyed and recreated while the fragment object lives on.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                // The shoot-script and digital-human entries call requireContext while the
                // fragment is still attached, start their activity, then dismiss. The upload entry
                // does not dismiss; that is left to the uploader's onCompleted callback.
                AdditionSheetContent(
                    onClose = { dismiss() },
                    onShootScript = {
                        startActivity(Intent(requireContext(), CustomScriptActivity::class.java))
                        dismiss()
                    },
                    onUploadVideo = { videoClipUploader.start() },
                    onDigitalHuman = {
                        startActivity(Intent(requireContext(), DigitalHumanActivity::class.java))
                        dismiss()
                    },
                )
            }
        }

    /**
     * release runs after super.onDestroyView for each destroyed view. The uploader field lives as
     * long as the fragment, so a recreated view works with the same uploader instance.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        videoClipUploader.release()
    }

    /**
     * 导入视频就绪后把原视频加入后台上传队列；用宿主页面的作用域，面板关闭后仍会完成。
     */
    private fun uploadImportedVideo(sourcePath: String, logId: Int) {
        // If no activity is attached, the upload is skipped without a log. The coroutine body uses
        // only the application context, not the activity itself.
        val host = activity ?: return
        val appContext = host.applicationContext
        host.lifecycleScope.launch {
            // A runCatching wrapped around a suspend call also catches coroutine cancellation. The
            // onFailure branch rethrows it, so a cancelled scope still ends the coroutine instead
            // of the cancellation being logged as an error.
            runCatching {
                // The business key is built from the log id; for example, logId 42 gives
                // "import:42". The user id is read from MMKV under the key "user_id".
                val result = VideoAutoProcessManager.process(
                    context = appContext,
                    type = UploadTaskType.RECORDED_VIDEO,
                    sourcePath = sourcePath,
                    businessKey = "import:$logId",
                    userId = MMKVUtils.getInt("user_id"),
                    logId = logId,
                    // 导入的视频本就来自相册，不再保存一份
                    saveToGallery = false,
                )
                // Only the SaveFailed result is logged; every other result is left as it is.
                if (result is VideoAutoProcessResult.SaveFailed) {
                    LogUtil.e(TAG, "导入视频上传任务创建失败: ${result.message}")
                }
            }.onFailure { e ->
                if (e is CancellationException) throw e
                LogUtil.e(TAG, "导入视频上传任务创建异常", e)
            }
        }
    }

    companion object {
        private const val TAG = "AdditionBottomSheetDialogFragment"

        /**
         * Both the lookup and show use TAG, which is what lets this check find a sheet that was
         * shown earlier.
         */
        fun show(fragmentManager: FragmentManager) {
            // 已经打开时不再叠加一个
            if (fragmentManager.findFragmentByTag(TAG) != null) return
            AdditionBottomSheetDialogFragment().show(fragmentManager, TAG)
        }
    }
}

/**
 * Builds the sheet body: a 52dp header with a centred title and a close icon at its end, then the
 * three entries in a fixed order, then 24dp of space at the bottom. Each callback is passed
 * straight through to its entry.
 */
@Composable
private fun AdditionSheetContent(
    onClose: () -> Unit,
    onShootScript: () -> Unit,
    onUploadVideo: () -> Unit,
    onDigitalHuman: () -> Unit,
) {
    // The white background rounds only the top two corners, and the bottom corners stay square.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
            .padding(horizontal = 16.dp)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
        ) {
            Text(
                text = "开始创作",
                modifier = Modifier.align(Alignment.Center),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                color = Color(0xFF111B43)
            )
            // The close icon carries a content description, unlike the decorative arrow drawn in
            // each entry.
            Image(
                painter = painterResource(R.mipmap.pop_icon_close),
                contentDescription = "关闭",
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .size(24.dp)
                    .clickableNoIndication(onClick = onClose)
            )
        }
        AdditionEntry(R.mipmap.icon_upload__tici, "提词拍摄", onShootScript)
        AdditionEntry(R.mipmap.icon_upload_upload, "上传视频", onUploadVideo)
        AdditionEntry(R.mipmap.icon_upload_shuziren, "数字人视频", onDigitalHuman)
        Spacer(modifier = Modifier.height(24.dp))
    }
}

@Composable
private fun AdditionEntry(iconRes: Int, title: String, onClick: () -> Unit) {
    // The outer vertical padding comes before clip and background, so it becomes the gap between
    // neighbouring cards: 6dp from each, 12dp in all. The final 16dp padding lies inside the card
    // and inside its touch area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFFF5F6F9))
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(iconRes),
            contentDescription = title,
            modifier = Modifier.size(40.dp)
        )
        Spacer(modifier = Modifier.width(12.dp))
        // weight(1f) gives the title whatever width is left after the 40dp icon, the 12dp spacer
        // and the 16dp arrow, which keeps the arrow pinned at the card's end.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            color = Color(0xFF1B243E)
        )
        Image(
            painter = painterResource(R.mipmap.icon_upload_arrow),
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
    }
}
