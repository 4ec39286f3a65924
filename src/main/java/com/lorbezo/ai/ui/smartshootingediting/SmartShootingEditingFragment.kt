/*
 * Hosts a Compose home screen inside a fragment view and turns its callbacks into activity
 * launches or an imported-video upload. Each time the view is initialized, it requests home data
 * and VIP info. VIP info arriving through infoState, together with onResume, decides whether a
 * one-off login prompt appears. A preferences listener, registered in onCreate and removed in
 * onDestroy, re-requests home data. The clip uploader is released together with the view.
 */
package com.lorbezo.ai.ui.smartshootingediting

import android.content.Intent
import android.os.Bundle
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.gyf.immersionbar.ImmersionBar
import com.lorbezo.ai.base.BaseFragment
import com.lorbezo.ai.bean.VipInfo
import com.lorbezo.ai.databinding.FragmentSmartShootingEditingBinding
import com.lorbezo.ai.login.LoginActivity
import com.lorbezo.ai.network.UiState
import com.lorbezo.ai.ui.customscript.CustomScriptActivity
import com.lorbezo.ai.ui.customscript.VideoClipUploader
import com.lorbezo.ai.ui.dialog.ShowPopLoginDialog
import com.lorbezo.ai.ui.material.MaterialActivity
import com.lorbezo.ai.ui.material.MaterialInfoAct
import com.lorbezo.ai.util.AccountUtil
import com.lorbezo.ai.util.IntentUtil
import com.lorbezo.ai.util.LogUtil
import com.lorbezo.ai.util.MMKVUtils
import com.lorbezo.ai.util.PreferencesEventManager
import com.lorbezo.ai.util.VideoAutoProcessManager
import com.lorbezo.ai.util.VideoAutoProcessResult
import com.lorbezo.ai.util.upload.UploadTaskType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class SmartShootingEditingFragment : BaseFragment<FragmentSmartShootingEditingBinding>(
    FragmentSmartShootingEditingBinding::inflate
) {

    private val viewModel: SmartShootingEditingViewModel by viewModels()
    /**
     * Keeps a second login dialog from stacking on the first; it is cleared only by the dialog's
     * dismiss listener.
     */
    private var isLoginDialogShowing = false
    /**
     * Stays null until infoState first reports success; showLoginDialogIfNeeded treats null as not
     * eligible.
     */
    private var vipInfo: VipInfo? = null
    /**
     * The uploader hands the picked file path and its log id to uploadImportedVideo.
     */
    private val videoClipUploader = VideoClipUploader(this, { sourcePath, logId ->
        uploadImportedVideo(sourcePath, logId)
    })
    private val preferencesListener = object : PreferencesEventManager.PreferencesChangeListener {
        override fun onPreferencesChanged() {
            // Preferences changed, refresh home data
            LogUtil.d(TAG, "Preferences changed, refreshing home data")
            viewModel.requestHomeData()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered for the fragment's whole lifetime rather than the view's, and paired with the
        // unregister call in onDestroy.
        PreferencesEventManager.registerListener(preferencesListener)
    }

    override fun initialize() {
        super.initialize()
        setImmersionBar()
        binding.composeView.apply {
            // Ties disposal of the composition to the fragment view's lifecycle, so the UI is torn
            // down whenever the view is destroyed.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
            )
            setContent {
                val uiState = viewModel.uiState.collectAsState()
                SmartShootingEditingScreen(
                    uiState = uiState.value,
                    onBannerClick = { bannerBean ->
                        val url = bannerBean.url.orEmpty().trim()
                        if (url.isNotEmpty()) {
                            // Banner URLs that are null or only whitespace trim to empty and open
                            // nothing.
                            IntentUtil.startToWebIntent(requireContext(), url)
                        }
                    },
                    onMaterialClick = {
                        startActivity(Intent(requireContext(), MaterialActivity::class.java))
                    },
                    onCreatorClick = {
                        if (AccountUtil.isLogin()) {
                            // Importing is offered only to logged-in users; anyone else is sent to
                            // the login screen instead.
                            videoClipUploader.start()
                        } else {
                            startActivity(Intent(requireContext(), LoginActivity::class.java))
                        }
                    },
                    onMyScriptClick = {
                        startActivity(Intent(requireContext(), CustomScriptActivity::class.java))
                    },
                    onScriptClick = { scriptBean ->
                        // 点击脚本项，跳转到脚本详情页面
                        val intent = Intent(requireContext(), MaterialInfoAct::class.java).apply {
                            // The script id is passed under the key dataId.
                            putExtra("dataId", scriptBean.id)
                        }
                        startActivity(intent)
                    },
                    onFavoriteClick = {
                        // 跳转到素材库
                        startActivity(Intent(requireContext(), MaterialActivity::class.java))
                    },
                    onSearchClick = {
                        // 跳转到素材库并进入“热点与政策”
                        val intent = Intent(requireContext(), MaterialActivity::class.java).apply {
                            // Opens the material library with a primary category preselected by
                            // its name.
                            putExtra("initial_primary_category_name", HOTSPOT_PRIMARY_CATEGORY_NAME)
                        }
                        startActivity(intent)
                    }

                )
            }
        }
        // Both requests run on every initialize; their results come back through uiState and
        // infoState.
        viewModel.requestHomeData()
        viewModel.getVipInfo()
    }

    override fun observeData() {
        super.observeData()
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection is scoped to the view lifecycle, so it stops when the view is destroyed
            // and restarts with the next view.
            viewModel.infoState.collectLatest { state ->
                when (state) {
                    is UiState.Loading -> Unit
                    is UiState.Success -> {
                        vipInfo = state.data.data
                        // Only checked while resumed; otherwise onResume runs the same check, so
                        // the dialog is not shown over a paused fragment.
                        if (isResumed) showLoginDialogIfNeeded()
                    }

                    is UiState.Error -> Unit
                }
            }
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Reapplies status bar styling when the fragment is shown again, but only when a binding
        // exists, because setImmersionBar reads binding.statusBarView.
        if (!hidden && hasViewBinding) {
            setImmersionBar()
        }
    }

    private fun setImmersionBar() {
        ImmersionBar.with(this, false)
            .statusBarView(binding.statusBarView)
            .transparentBar()
            .statusBarDarkFont(true)
            .navigationBarDarkIcon(true)
            .init()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        videoClipUploader.release()
    }

    override fun onDestroy() {
        super.onDestroy()
        // This listener is added in onCreate and removed when the fragment is destroyed.
        PreferencesEventManager.unregisterListener(preferencesListener)
    }

    private fun uploadImportedVideo(sourcePath: String, logId: Int) {
        // Uses the fragment's scope, not the view's, so processing continues across view
        // recreation and is cancelled only with the fragment.
        lifecycleScope.launch {
            runCatching {
                // requireContext throws if the fragment is detached; runCatching catches that and
                // the error is logged below.
                val appContext = requireContext().applicationContext
                val result = VideoAutoProcessManager.process(
                    context = appContext,
                    type = UploadTaskType.RECORDED_VIDEO,
                    sourcePath = sourcePath,
                    businessKey = "import:$logId",
                    userId = MMKVUtils.getInt("user_id"),
                    logId = logId,
                    saveToGallery = false
                )
                // Only SaveFailed is reported; any other result is accepted silently.
                if (result is VideoAutoProcessResult.SaveFailed) {
                    LogUtil.e(TAG, "导入视频上传任务创建失败: ${result.message}")
                }
            }.onFailure { e ->
                if (e is CancellationException) throw e
                // Cancellation is rethrown just above so that coroutine cancellation propagates
                // instead of being logged as a failure.
                LogUtil.e(TAG, "导入视频上传任务创建异常", e)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        showLoginDialogIfNeeded()
    }

    private fun showLoginDialogIfNeeded() {
        val usedTimes = vipInfo?.usedTimes ?: 0L
        // For example, times 3 with usedTimes 0 gives 3 and passes; a null vipInfo gives -1 and
        // always returns early.
        val remainingTimes = if (vipInfo != null) vipInfo!!.times - usedTimes.toInt() else -1
        // The prompt needs the first_login flag, no dialog already open, exactly 3 remaining and
        // none used.
        if (!MMKVUtils.getBoolean("first_login") || isLoginDialogShowing || remainingTimes != 3 || usedTimes != 0L) {
            return
        }
        // Set before show so that a resume and an infoState success arriving together cannot open
        // two dialogs.
        isLoginDialogShowing = true
        ShowPopLoginDialog(requireContext()).apply {
            setOnDismissListener { isLoginDialogShowing = false }
        }.show()
    }

    companion object {
        private const val TAG = "SmartShootingEditing"
        /**
         * Used by the search entry as the initial primary category name for the material library.
         */
        private const val HOTSPOT_PRIMARY_CATEGORY_NAME = "热点与政策"
    }
}
