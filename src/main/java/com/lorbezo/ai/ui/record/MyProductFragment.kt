/*
 * Shows the user's products in two tabs, pending edit (selectStatus 1) and done (selectStatus 2),
 * in one diff-based list whose items open the record-finish page, a menu dialog or a download.
 * Four view-model flows are collected in initialize and handed to state handlers; the tab
 * listeners pick which cached list (dJJList or doneList) to submit and whether to show the empty
 * state. For digital-human scripts (shootType 2) on the pending tab, a polling job sorts tasks
 * into states kept in runningHubStates, and the adapter renders them. Each activity launch first
 * sets activityResultCallback so the returned result reaches the matching reload callback.
 * onResume reloads local scripts and the lists, and onDestroyView cancels polling and any loading
 * dialog.
 */
package com.lorbezo.ai.ui.record

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.lorbezo.ai.R
import com.lorbezo.ai.base.BaseFragment
import com.lorbezo.ai.bean.LocalScriptBean
import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.bean.ScriptBean
import com.lorbezo.ai.bean.ScriptBeanList
import com.lorbezo.ai.bean.ScriptVideoBean
import com.lorbezo.ai.databinding.FragmentMyProductBinding
import com.lorbezo.ai.network.UiState
import com.lorbezo.ai.ui.dialog.AndroidLoadingDialog
import com.lorbezo.ai.ui.dialog.CommonDialog
import com.lorbezo.ai.ui.dialog.MyProductMenuDialog
import com.lorbezo.ai.ui.record.adapter.MyProductAdapterDiff
import com.lorbezo.ai.ui.record.adapter.RunningHubTaskUiState
import com.lorbezo.ai.util.FileDownloadManager
import com.lorbezo.ai.util.FragmentStateManager
import com.lorbezo.ai.util.LogUtil
import com.lorbezo.ai.util.MMKVUtils
import com.lorbezo.ai.util.VideoAutoProcessResult
import com.lorbezo.ai.util.digitalhuman.DigitalHumanTaskInfoResponse
import com.lorbezo.ai.util.digitalhuman.DigitalHumanTaskManager
import com.lorbezo.ai.util.gallery.VideoGalleryManager
import com.lorbezo.ai.util.view.PageStateView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop

/**
 * State shared by the click handlers, tab listeners and polling lives in these fields. initialize
 * must run before any click, because the adapter, dialog and pageStateView are lateinit and are
 * assigned there.
 */
class MyProductFragment : BaseFragment<FragmentMyProductBinding>(FragmentMyProductBinding::inflate) {

    /**
     * Scoped to this fragment by viewModels(), so the same instance survives view recreation while
     * the fragment lives.
     */
    internal val productViewModel: MyProductViewModel by viewModels()
    /**
     * Items of the pending tab. The list is mutable because updateDoneItemVideos replaces entries
     * in place, and findLatestScript reads it while selectStatus is 1.
     */
    internal var dJJList: MutableList<ScriptBean> = mutableListOf()
    /**
     * Items of the done tab, submitted as is when that tab is checked.
     */
    internal var doneList: MutableList<ScriptBean> = mutableListOf()
    /**
     * 1 means the pending tab and 2 the done tab; it selects the list, the click branch, the menu
     * options and whether polling runs.
     */
    internal var selectStatus = 1
    /**
     * Local records, matched to a clicked item by logId or scriptId to find its local video file.
     */
    internal var allLocalProduct: List<LocalScriptBean> = emptyList()
    internal lateinit var productAdapter: MyProductAdapterDiff
    /**
     * The last clicked item. The menu dialog's lambdas read it when a menu item is chosen, so it
     * must be set before showProductMenuDialog.
     */
    private var selectScript: ScriptBean? = null
    /**
     * Set by retryGenerate before the request goes out, so the id whose result is pending stays
     * available.
     */
    internal var retryGenerateScriptId: Int? = null
    internal lateinit var myProductMenuDialog: MyProductMenuDialog
    internal lateinit var pageStateView: PageStateView
    /**
     * Keyed by script id. Entries are overwritten on each classification and are not cleared when
     * polling restarts.
     */
    internal val runningHubStates = mutableMapOf<Int, RunningHubTaskUiState>()
    /**
     * At most one polling job is kept; stopRunningHubPolling cancels it before any replacement.
     */
    private var runningHubPollingJob: Job? = null
    /**
     * Read from MMKV on every access rather than cached, and used in the legacy record file name.
     */
    internal val userId: Int get() = MMKVUtils.getInt("user_id")
    // 从录制完成页返回后刷新列表
    private val localRecordCallback: (Intent?) -> Unit = ProductAdapterResultReloader1(this)
    /**
     * Handles results from the record-finish page when it is opened from the done tab.
     */
    private val finishedRecordCallback: (Intent?) -> Unit = ProductAdapterResultReloader2(this)
    /**
     * Passed to getUserScripts in onResume to receive the local script list.
     */
    private val userScriptsCallback: (List<LocalScriptBean>) -> Unit = LocalProductListListener(this)
    /**
     * Orders digital-human videos before their URLs are extracted in extractAvailableVideoUrls.
     */
    private val videoOrderComparator = ExtractUrlsSortComparator()
    /**
     * Orders downloadable videos in handlePendingDigitalScriptClick.
     */
    private val pendingVideoComparator = PendingScriptSortComparator()

    /**
     * The order matters: the page state view and adapter must exist before restoreCheckBoxState
     * submits a list, and the listeners must be attached before it sets isChecked.
     */
    override fun initialize() {
        super.initialize()
        initPageStateView()
        // Both tab labels start with a count of 0 until data arrives.
        binding.djjCb.text = String.format(getString(R.string.djj), 0)
        binding.doneCb.text = String.format(getString(R.string.wdzp_done), 0)

        // The DAO is prepared before any flow collection or getUserScripts call can reach it.
        productViewModel.initDao()
        // The callbacks read selectScript when invoked, not when the dialog is built, so they act
        // on whichever item was clicked last.
        myProductMenuDialog = MyProductMenuDialog(
            requireContext(),
            { selectScript?.let { lifecycleScope.launch { menuEdit(it) } } },
            { selectScript?.let { lifecycleScope.launch { menuDelete(it) } } }
        )
        // The adapter must be assigned before it is attached to the RecyclerView on the next line.
        initProductAdapter()
        binding.productRv.adapter = productAdapter

        // Observe data flows
        viewLifecycleOwner.lifecycleScope.launch {
            // The collectors are tied to viewLifecycleOwner, so they stop when the view is
            // destroyed; collectLatest drops handling of an older value once a newer one arrives.
            productViewModel.djjRecordFlow.collectLatest { list ->
                onDjjRecords(list)
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            productViewModel.doneRecordFlow.collectLatest { list ->
                onDoneRecords(list)
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            productViewModel.removeRecordFlow.collectLatest { success ->
                onRemoveRecord(success)
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // drop(1) skips the first emission after collection starts, so a value the flow
            // already held is not treated as a fresh retry result.
            productViewModel.retryGenerateFlow.drop(1).collectLatest { result ->
                onRetryGenerate(result)
            }
        }

        // Only the transition to checked is handled; the tab being unchecked is ignored because
        // the other tab's listener does the work.
        binding.djjCb.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                selectStatus = 1
                if (dJJList.isEmpty()) {
                    // The callback scrolls only after the diff has been applied, so the jump
                    // targets the new list.
                    productAdapter.submitList(emptyList()) {
                        scrollListToTop()
                    }
                    pageStateView.setEmptyState(text = "暂无待剪辑任务")
                    pageStateView.showEmpty()
                } else {
                    productAdapter.submitList(dJJList) {
                        scrollListToTop()
                    }
                    pageStateView.showContent()
                }
                // Saved so restoreCheckBoxState reopens this tab next time.
                FragmentStateManager.saveMyProductCheckBoxState(1)
                // Switching to the pending tab always reclassifies digital-human tasks and
                // restarts polling if any are still running.
                startRunningHubPollingIfNeeded()
            }
        }
        binding.doneCb.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                selectStatus = 2
                if (doneList.isEmpty()) {
                    productAdapter.submitList(emptyList()) {
                        scrollListToTop()
                    }
                    pageStateView.setEmptyState(text = "暂无已完成任务")
                    pageStateView.showEmpty()
                } else {
                    productAdapter.submitList(doneList) {
                        scrollListToTop()
                    }
                    pageStateView.showContent()
                }
                FragmentStateManager.saveMyProductCheckBoxState(2)
                // The done tab shows no running states, so polling is cancelled.
                stopRunningHubPolling()
            }
        }
        // Tapping the tab that is already active does not change its checked state, so the
        // listener above stays silent; this click handler still scrolls to the top.
        binding.djjCb.setOnClickListener {
            if (binding.djjCb.isChecked) {
                scrollListToTop()
            }
        }
        binding.doneCb.setOnClickListener {
            if (binding.doneCb.isChecked) {
                scrollListToTop()
            }
        }
        // Pull-to-refresh reloads only the data for the current tab.
        binding.smartRl.setOnRefreshListener {
            getData(selectStatus)
        }
        // Setting isChecked here also fires the change listeners when the state actually changes,
        // so a list can be submitted twice; the second submission is the same list.
        restoreCheckBoxState()
    }

    /**
     * Routes each item click by shootType and tab to the finish page, the menu, the digital-human
     * download or a remote download, using the freshest copy of the item.
     */
    private fun initProductAdapter() {
        productAdapter = MyProductAdapterDiff(
            onItemClick = { scriptBean ->
                val latestScriptBean = findLatestScript(scriptBean)
                val digitalVideoUrls = extractAvailableVideoUrls(latestScriptBean.videos)
                // If it's a digital script but the video URL isn't ready yet, do nothing.
                if (latestScriptBean.shootType == 2 && digitalVideoUrls.isEmpty()) {
                    return@MyProductAdapterDiff
                }
                selectScript = latestScriptBean
                // An empty (but present) image path only offers the menu
                if (latestScriptBean.imgUrl?.isEmpty() == true) {
                    showProductMenuDialog(latestScriptBean)
                    return@MyProductAdapterDiff
                }
                val localScriptBean = allLocalProduct.find {
                    (latestScriptBean.logId != null && latestScriptBean.logId == it.logId) ||
                        latestScriptBean.id == it.scriptId
                }
                when (selectStatus) {
                    // Pending tab: digital-human items depend on their polled state, local shoots
                    // on finding a video file, and all other types open the finish page directly.
                    1 -> {
                        if (latestScriptBean.shootType == 2) {
                            // Clicks on items in any mode other than 0, or without a state yet, do
                            // nothing.
                            val state = runningHubStates[latestScriptBean.id]
                            // mode 0: the generated video is ready to download
                            if (state?.mode == 0) {
                                handlePendingDigitalScriptClick(latestScriptBean)
                            }
                        } else if (latestScriptBean.shootType == 1) {
                            val localVideoPath = resolveLocalShootVideoPath(
                                rawLocalPath = localScriptBean?.localUrl,
                                shootType = latestScriptBean.shootType,
                                scriptId = latestScriptBean.id
                            )
                            // With no recorded video on disk, the menu is the only action offered.
                            if (localVideoPath == null) {
                                showProductMenuDialog(latestScriptBean)
                            } else {
                                // The callback is stored before launching so the returned result
                                // goes to localRecordCallback.
                                activityResultCallback = { result -> localRecordCallback(result) }
                                val intent = Intent(requireContext(), RecordFinishActivity::class.java).apply {
                                    putExtra("localScript", localScriptBean)
                                    putExtra("logId", latestScriptBean.logId)
                                    putExtra("extra_script_bean", latestScriptBean)
                                    putExtra(
                                        "extra_is_digital_human_video",
                                        latestScriptBean.shootType == 2
                                    )
                                }
                                activityResultLauncher.launch(intent)
                            }
                        } else {
                            // Other shoot types skip the file check and always open the finish
                            // page.
                            activityResultCallback = { result -> localRecordCallback(result) }
                            val intent = Intent(requireContext(), RecordFinishActivity::class.java).apply {
                                putExtra("localScript", localScriptBean)
                                putExtra("logId", latestScriptBean.logId)
                                putExtra("extra_script_bean", latestScriptBean)
                                putExtra(
                                    "extra_is_digital_human_video",
                                    latestScriptBean.shootType == 2
                                )
                            }
                            activityResultLauncher.launch(intent)
                        }
                    }

                    2 -> {
                        // On the done tab, imgUrl is first tried as a local path to the composed
                        // video.
                        val localMixPath = latestScriptBean.imgUrl.orEmpty()
                        if (localMixPath.isNotEmpty() && File(localMixPath).exists()) {
                            activityResultCallback = { result -> finishedRecordCallback(result) }
                            val intent = Intent(requireContext(), RecordFinishActivity::class.java).apply {
                                putExtra("output", localMixPath)
                                putExtra("logId", latestScriptBean.logId)
                                putExtra("extra_script_bean", latestScriptBean)
                                putExtra(
                                    "extra_is_digital_human_video",
                                    latestScriptBean.shootType == 2
                                )
                                putExtra("extra_already_composed", true)
                            }
                            // extra_already_composed tells the finish page that the video passed
                            // in "output" is a finished product.
                            activityResultLauncher.launch(intent)
                        } else if (latestScriptBean.shootType == 2) {
                            // Digital-human items without a local file get the menu instead of a
                            // download.
                            showProductMenuDialog(latestScriptBean)
                        } else {
                            // Otherwise imgUrl is used as the remote address, and the file is
                            // downloaded by downloadScriptVideo.
                            lifecycleScope.launch {
                                downloadScriptVideo(latestScriptBean)
                            }
                        }
                    }
                }
            },
            onRetryClick = { retryGenerate(it) },
            onDeleteClick = { showDeleteConfirmDialog(it) }
        )
    }

    /**
     * Jumps to the first item and resets the refresh layout's own scroll offset.
     */
    internal fun scrollListToTop() {
        val recyclerView = binding.productRv
        // stopScroll halts any running fling, so it cannot carry the list away from the top after
        // the jump.
        recyclerView.stopScroll()
        // Posting defers the jump to after the pending layout pass, so the list has its new items.
        recyclerView.post {
            val layoutManager = recyclerView.layoutManager
            if (layoutManager is LinearLayoutManager) {
                layoutManager.scrollToPositionWithOffset(0, 0)
            } else {
                recyclerView.scrollToPosition(0)
            }
            // The refresh layout may itself be scrolled by a pull gesture, so its offset is reset
            // as well.
            binding.smartRl.scrollTo(0, 0)
        }
    }

    /**
     * 初始化PageStateView，将现有的SmartRefreshLayout包装到PageStateView中
     */
    private fun initPageStateView() {
        pageStateView = binding.pageStateView
        
        // 将现有的SmartRefreshLayout转移到PageStateView中作为内容视图（PageStateView 自己的状态视图排在它前面）
        val existingContentView = binding.smartRl as? SmartRefreshLayout
        // If the cast fails, the layout stays where it is and is not set as the content view.
        existingContentView?.let { contentView ->
            // 从PageStateView中移除现有的内容视图
            binding.pageStateView.removeView(contentView)
            // 设置为PageStateView的内容视图
            pageStateView.setContentView(contentView)
        }
        
        // 设置重试监听器
        pageStateView.setOnRetryClickListener {
            // Retry reloads the tab that is currently selected.
            getData(selectStatus)
        }
        
        // 初始显示内容
        pageStateView.showContent()
        
        LogUtil.d("PageStateView integration enabled successfully")
    }

    /**
     * Any saved value other than 1 or 2 only sets selectStatus; neither tab is checked and no list
     * is submitted.
     */
    private fun restoreCheckBoxState() {
        val savedState = FragmentStateManager.getMyProductCheckBoxState()
        selectStatus = savedState
        when (savedState) {
            1 -> {
                binding.djjCb.isChecked = true
                binding.doneCb.isChecked = false
                if (dJJList.isEmpty()) {
                    productAdapter.submitList(emptyList())
                    pageStateView.setEmptyState(text = "暂无待剪辑任务")
                    pageStateView.showEmpty()
                } else {
                    productAdapter.submitList(dJJList)
                    // Cached task states are pushed right away, so rows show their last known
                    // state before polling reports.
                    productAdapter.updateRunningHubStates(runningHubStates)
                    pageStateView.showContent()
                }
                startRunningHubPollingIfNeeded()
            }
            2 -> {
                binding.doneCb.isChecked = true
                binding.djjCb.isChecked = false
                if (doneList.isEmpty()) {
                    productAdapter.submitList(emptyList())
                    pageStateView.setEmptyState(text = "暂无已完成任务")
                    pageStateView.showEmpty()
                } else {
                    productAdapter.submitList(doneList)
                    pageStateView.showContent()
                }
                stopRunningHubPolling()
            }
        }
    }

    /**
     * Safe to call repeatedly; the field is cleared so the next start cannot cancel a job twice.
     */
    private fun stopRunningHubPolling() {
        runningHubPollingJob?.cancel()
        runningHubPollingJob = null
    }

    /**
     * Classifies every digital-human item in dJJList, records its state, and starts one polling
     * job for the tasks still running.
     */
    internal fun startRunningHubPollingIfNeeded() {
        if (selectStatus != 1) {
            stopRunningHubPolling()
            return
        }
        // Any earlier job is cancelled, so two pollers never run on overlapping task sets.
        stopRunningHubPolling()

        // The linked map keeps dJJList order and keeps one entry per script id.
        val pendingVoiceTasks = linkedMapOf<Int, ScriptBean>()
        dJJList
            .filter { it.shootType == 2 }
            .forEach { scriptBean ->
                val digitalVideoUrls = extractAvailableVideoUrls(scriptBean.videos)
                // The cases: SUCCESS with at least one usable URL gives mode 0; SUCCESS without
                // one, or FAILED, gives mode 2 with error details; any other status, including
                // null, counts as pending. For example, "success" with no videos gives mode 2.
                when {
                    scriptBean.taskStatus.equals("SUCCESS", ignoreCase = true) -> {
                        if (digitalVideoUrls.isNotEmpty()) {
                            runningHubStates[scriptBean.id] = RunningHubTaskUiState(mode = 0)
                        } else {
                            runningHubStates[scriptBean.id] = RunningHubTaskUiState(
                                mode = 2,
                                errorMessage = scriptBean.errorMessage,
                                canRegenerate = scriptBean.canRegenerate,
                                digitalHumanSourceType = scriptBean.digitalHumanSourceType
                            )
                        }
                    }
                    scriptBean.taskStatus.equals("FAILED", ignoreCase = true) -> {
                        runningHubStates[scriptBean.id] = RunningHubTaskUiState(
                            mode = 2,
                            errorMessage = scriptBean.errorMessage,
                            canRegenerate = scriptBean.canRegenerate,
                            digitalHumanSourceType = scriptBean.digitalHumanSourceType
                        )
                    }
                    else -> {
                        pendingVoiceTasks[scriptBean.id] = scriptBean
                    }
                }
            }
        // With nothing pending, the adapter gets the final states and no job is started.
        if (pendingVoiceTasks.isEmpty()) {
            productAdapter.updateRunningHubStates(runningHubStates)
            return
        }
        // The job runs in the fragment's lifecycleScope, which outlives the view, so onDestroyView
        // cancels it explicitly.
        runningHubPollingJob = lifecycleScope.launch {
            pollRunningHubTasks(this@MyProductFragment, pendingVoiceTasks)
        }
    }

    /**
     * Turns the callback-based task query into a suspending call that resumes with success or with
     * the error wrapped in an Exception.
     */
    internal suspend fun queryDigitalHumanTaskInfo(
        scriptBean: ScriptBean
    ): Result<DigitalHumanTaskInfoResponse> {
        return suspendCancellableCoroutine { continuation ->
            DigitalHumanTaskManager.queryTaskInfo(
                scriptBean.id.toLong(),
                { response ->
                    if (continuation.isActive) {
                        continuation.resume(Result.success(response))
                    }
                },
                { error ->
                    if (continuation.isActive) {
                        continuation.resume(Result.failure(Exception(error)))
                    }
                }
            )
        }
    }

    /**
     * Searches only the current tab's list and falls back to the given bean when the id is absent.
     */
    private fun findLatestScript(scriptBean: ScriptBean): ScriptBean {
        val source = if (selectStatus == 1) dJJList else doneList
        return source.firstOrNull { it.id == scriptBean.id } ?: scriptBean
    }

    /**
     * Checks, in order: the raw local path if it is an existing .mp4, then for shootType 1 the
     * standard source record file, then the legacy name. For example, userId 7 and scriptId 42
     * give record_dir/DO_7_42.mp4.
     */
    internal fun resolveLocalShootVideoPath(
        rawLocalPath: String?,
        shootType: Int,
        scriptId: Int
    ): String? {
        if (!rawLocalPath.isNullOrBlank() && rawLocalPath.endsWith(".mp4", ignoreCase = true) && File(rawLocalPath).exists()) {
            return rawLocalPath
        }
        if (shootType != 1) {
            return null
        }
        // A detached fragment has no context, and then no path is returned.
        val appContext = context ?: return null
        val sourceFile = RecordViewModel.sourceRecordFile(appContext.filesDir, scriptId)
        if (sourceFile.exists()) {
            return sourceFile.absolutePath
        }
        val legacyFile = File(File(appContext.filesDir, "/record_dir/"), "DO_${userId}_${scriptId}.mp4")
        return if (legacyFile.exists()) legacyFile.absolutePath else null
    }

    /**
     * The dialog is reused, so showAddItem is reassigned on every call to avoid keeping a value
     * set for an earlier item.
     */
    internal fun showProductMenuDialog(scriptBean: ScriptBean, onlyRemove: Boolean = false) {
        if (onlyRemove) {
            myProductMenuDialog.showAddItem = false
            myProductMenuDialog.show()
            return
        }
        // The add option is hidden for "text" and "video" scripts and for digital-human items on
        // the done tab.
        myProductMenuDialog.showAddItem =
            !scriptBean.scriptType.equals("text", ignoreCase = true) &&
                !scriptBean.scriptType.equals("video", ignoreCase = true) &&
                !(selectStatus == 2 && scriptBean.shootType == 2)
        myProductMenuDialog.show()
    }

    private fun showDeleteConfirmDialog(scriptBean: ScriptBean) {
        val activity = context ?: return
        // The logId is captured when the dialog opens, and a null logId becomes 0.
        val logId = findLatestScript(scriptBean).logId ?: 0
        CommonDialog.Builder(activity)
            .setTitle("请确认是否删除")
            .setLeftButtonText("删除").setRightButtonText("取消")
            .setLeftButtonTextColor(ContextCompat.getColor(activity, R.color.color_7514ff))
            .setRightButtonTextColor(ContextCompat.getColor(activity, R.color.gray_888DA1))
            .setOnLeftButtonClickListener { _, _ -> lifecycleScope.launch { removeScriptLog(logId) } }
            .setOnRightButtonClickListener { _, _ -> }
            .show()
    }

    /**
     * Only digital-human items with a positive id can be regenerated.
     */
    private fun retryGenerate(scriptBean: ScriptBean) {
        val latestScriptBean = findLatestScript(scriptBean)
        if (latestScriptBean.shootType != 2) {
            return
        }
        if (latestScriptBean.id <= 0) {
            toast("脚本id无效")
            return
        }
        // The id is stored before the request goes out, while the loading dialog stays up during
        // the request.
        retryGenerateScriptId = latestScriptBean.id
        AndroidLoadingDialog.show(requireContext(), "重新生成中...")
        productViewModel.retryGenerateVideo(latestScriptBean.id)
    }

    /**
     * Replaces the matching entry in dJJList with a SUCCESS copy that carries the given videos; it
     * does nothing if the id is absent and does not notify the adapter.
     */
    internal fun updateDoneItemVideos(scriptId: Int, videos: List<ScriptVideoBean>) {
        val index = dJJList.indexOfFirst { it.id == scriptId }
        if (index < 0) return
        val item = dJJList[index]
        dJJList[index] = item.copy(taskStatus = "SUCCESS", videos = videos)
    }

    /**
     * Sorts the videos, turns each non-null videoUrl into a full address and drops blank results.
     * For example, one null URL and " `a.mp4` " give a single BASE/a.mp4.
     */
    internal fun extractAvailableVideoUrls(videos: List<ScriptVideoBean>?): List<String> {
        return (videos.orEmpty())
            .sortedWith(videoOrderComparator)
            .mapNotNull { video -> video.videoUrl?.let { resolveDigitalVideoUrl(it) } }
            .filter { it.isNotBlank() }
    }

    /**
     * 接口可能直接返回完整 URL，也可能仅返回对象路径。
     */
    private fun resolveDigitalVideoUrl(raw: String): String {
        // Surrounding whitespace and backticks are removed before the URL is classified.
        val trimmed = raw.trim().trim('`').trim()
        if (trimmed.isBlank()) return ""
        // Full http(s) URLs pass unchanged; "/x.mp4" becomes BASE/x.mp4 and "x.mp4" becomes
        // BASE/x.mp4, so the result never has a doubled or missing slash.
        return when {
            trimmed.startsWith("http://", ignoreCase = true) ||
                trimmed.startsWith("https://", ignoreCase = true) -> trimmed
            trimmed.startsWith("/") -> "$DIGITAL_VIDEO_URL_BASE$trimmed"
            else -> "$DIGITAL_VIDEO_URL_BASE/$trimmed"
        }
    }

    /**
     * Gives user feedback only for outcomes that need action or that report a failure; UploadOnly
     * and Saved are silent.
     */
    internal fun handleDownloadedVideoAutoProcessResult(result: VideoAutoProcessResult) {
        when (result) {
            is VideoAutoProcessResult.PermissionRequired -> {
                activity?.let { VideoGalleryManager.showPermissionSettingsDialog(it) }
            }

            is VideoAutoProcessResult.InsufficientStorage -> {
                toast("您的内存空间不足，保存失败")
            }

            is VideoAutoProcessResult.SaveFailed -> {
                toast("保存失败：${result.message}")
            }

            is VideoAutoProcessResult.UploadOnly,
            is VideoAutoProcessResult.Saved -> Unit
        }
    }

    /**
     * Drops one trailing comma or full stop, ASCII or full-width, and joins the title and subtitle
     * with three spaces. For example, "Hi。" and "Sub" give "Hi   Sub"; "Hi.." keeps one dot.
     */
    internal fun buildRecordTitle(scriptBean: ScriptBean): String {
        val symbols = listOf(",", ".", "，", "。")
        val title = scriptBean.title.orEmpty().let {
            if (it.isNotEmpty() && symbols.contains(it.lastOrNull().toString())) it.dropLast(1) else it
        }
        val subTitle = scriptBean.subTitle.orEmpty()
        return "$title   $subTitle"
    }

    /**
     * Returns the elapsed share of the window as a whole percent. For example, start 1000, end
     * 3000 and sys 2500 give 75; a sys before start gives 0 and one after end gives 100.
     */
    internal fun calculateProgressPercent(startTime: Long, endTime: Long, sysTime: Long): Int {
        // An unset start or an empty or reversed window gives 0 rather than dividing by zero.
        if (startTime <= 0L || endTime <= startTime) return 0
        val clampedSysTime = sysTime.coerceIn(startTime, endTime)
        val total = endTime - startTime
        if (total <= 0L) return 0
        val progressFloat = ((clampedSysTime - startTime).toDouble() / total.toDouble()) * 100.0
        return progressFloat.toInt().coerceIn(0, 100)
    }

    /**
     * Caps the shown progress below 100 while a task runs: 95 for source type 0 and 99 for all
     * other types, including null.
     */
    internal fun maxDigitalHumanProgress(sourceType: Int?): Int {
        return when (sourceType) {
            DIGITAL_HUMAN_SOURCE_TYPE_IMAGE -> MAX_IMAGE_DIGITAL_HUMAN_PROGRESS
            else -> MAX_DEFAULT_DIGITAL_HUMAN_PROGRESS
        }
    }

    /**
     * Opens the finish page with an existing local file when one is found; otherwise downloads the
     * task's videos and imports them.
     */
    private fun handlePendingDigitalScriptClick(scriptBean: ScriptBean) {
        val context = requireContext()
        val logId = scriptBean.logId ?: 0
        // A local record is looked up only by a positive logId.
        val localScript = if (logId > 0) {
            allLocalProduct.firstOrNull { it.logId == logId }
        } else {
            null
        }
        val localPath = localScript?.localUrl.orEmpty()
        if (localScript != null && localPath.isNotBlank() && File(localPath).exists()) {
            // On return, both lists are reloaded through getData's default argument.
            activityResultCallback = { getData() }
            val intent = Intent(requireContext(), RecordFinishActivity::class.java).apply {
                putExtra("localScript", localScript)
                putExtra("logId", logId)
                putExtra("extra_script_bean", scriptBean)
                putExtra("extra_is_digital_human_video", true)
            }
            activityResultLauncher.launch(intent)
            return
        }

        // Only videos with a non-blank URL are kept, ordered by pendingVideoComparator.
        val videoItems = scriptBean.videos
            ?.filter { !it.videoUrl.isNullOrBlank() }
            ?.sortedWith(pendingVideoComparator)
            .orEmpty()
        if (videoItems.isEmpty()) {
            toast("暂无可下载视频")
            return
        }

        // The context is captured before the coroutine starts, and the loading dialog is shown
        // before the import begins.
        AndroidLoadingDialog.show(context, "视频加载中...")
        lifecycleScope.launch {
            downloadPendingVideos(context, videoItems, scriptBean, logId)
        }
    }

    /**
     * Each flow's states go to its own handler; the done list, removal and retry states are each
     * handled by a new handler object bound to this fragment.
     */
    private fun onDjjRecords(state: UiState<ResultBean<ScriptBeanList>>) = handleProductState(state)

    private fun onDoneRecords(state: UiState<ResultBean<ScriptBeanList>>) =
        ProductListStateHandler(this).handle(state)

    private fun onRemoveRecord(state: UiState<ResultBean<Unit>>) = ProductMenuStateHandler(this).handle(state)

    private fun onRetryGenerate(state: UiState<ResultBean<RetryGenerateVideoResponse>>) =
        ProductRetryStateHandler(this).handle(state)

    /**
     * 菜单第一项「移除」：按当前选项卡删除该作品的记录。
     */
    private suspend fun menuEdit(scriptBean: ScriptBean) = removeSelectedHasRecord(scriptBean)

    /**
     * 菜单第二项「加入拍摄计划」：删除记录后把脚本重新加入拍摄计划。
     */
    private suspend fun menuDelete(scriptBean: ScriptBean) = replaceRecordPlan(scriptBean)

    /**
     * The log id comes from showDeleteConfirmDialog, where a missing logId was turned into 0.
     */
    private suspend fun removeScriptLog(logId: Int) = RemoveHasRecordAction(this, logId)()

    /**
     * Passes the context captured at click time, not a fresh requireContext, to the import.
     */
    private suspend fun downloadPendingVideos(
        context: Context,
        videoItems: List<ScriptVideoBean>,
        scriptBean: ScriptBean,
        logId: Int
    ) = importPendingDigitalScript(context, videoItems, scriptBean, logId)

    /**
     * 已完成作品的本地成片不在时，把远端视频下载到 record_dir/DO_<userId>_<scriptId>.mp4
     * （已完成列表按这个文件名认出本地成片），再打开录制完成页。
     */
    private suspend fun downloadScriptVideo(scriptBean: ScriptBean) {
        val context = requireContext()
        // Uses the same record_dir name as the legacy lookup in resolveLocalShootVideoPath.
        val destFile = File(File(context.filesDir, "/record_dir/"), "DO_${userId}_${scriptBean.id}.mp4")
        AndroidLoadingDialog.show(context, "视频加载中...")
        // Suspends until the download callback fires; the isActive guards keep a late callback
        // from resuming twice.
        val download = suspendCancellableCoroutine<Result<String>> { continuation ->
            FileDownloadManager.download(
                scriptBean.imgUrl.orEmpty(),
                destFile,
                { path -> if (continuation.isActive) continuation.resume(Result.success(path)) },
                { error -> if (continuation.isActive) continuation.resume(Result.failure(error)) }
            )
        }
        // The loading dialog is dismissed whether or not the download succeeded.
        AndroidLoadingDialog.dismiss()
        // The fragment may have been detached while suspended, and then nothing else is done,
        // neither the toast nor the launch.
        if (!isAdded || view == null) return
        download.onSuccess { path ->
            activityResultCallback = { result -> finishedRecordCallback(result) }
            val intent = Intent(requireContext(), RecordFinishActivity::class.java).apply {
                // The path reported by the downloader is passed on, not destFile.
                putExtra("output", path)
                putExtra("logId", scriptBean.logId)
                putExtra("extra_script_bean", scriptBean)
                putExtra("extra_is_digital_human_video", scriptBean.shootType == 2)
                putExtra("extra_already_composed", true)
            }
            activityResultLauncher.launch(intent)
        }.onFailure {
            toast("视频下载失败")
        }
    }

    /**
     * Each return to the screen reloads local scripts on the IO dispatcher and reloads the lists
     * from the server.
     */
    override fun onResume() {
        super.onResume()
        lifecycleScope.launch(Dispatchers.IO) {
            productViewModel.getUserScripts(userId.toString(), userScriptsCallback)
        }
        // getData() passes 0, not the current tab.
        getData()
    }

    /**
     * The polling job lives in the fragment's scope, so it is cancelled here to stop it updating a
     * destroyed view.
     */
    override fun onDestroyView() {
        stopRunningHubPolling()
        AndroidLoadingDialog.dismiss()
        super.onDestroyView()
    }

    /**
     * Defaults to 0 and accepts null; the value is passed straight to getBothRecordData.
     */
    internal fun getData(selectStatus: Int? = 0) {
        lifecycleScope.launch {
            productViewModel.getBothRecordData(selectStatus)
        }
    }

    private companion object {
        /**
         * The source type that gets the lower progress cap in maxDigitalHumanProgress.
         */
        const val DIGITAL_HUMAN_SOURCE_TYPE_IMAGE = 0
        const val MAX_DEFAULT_DIGITAL_HUMAN_PROGRESS = 99
        const val MAX_IMAGE_DIGITAL_HUMAN_PROGRESS = 95
        /**
         * The prefix used in resolveDigitalVideoUrl for addresses that are not full URLs.
         */
        val DIGITAL_VIDEO_URL_BASE = com.lorbezo.ai.util.digitalhuman.DigitalHumanVideoPagComposeManager.VIDEO_URL_BASE
    }

}
