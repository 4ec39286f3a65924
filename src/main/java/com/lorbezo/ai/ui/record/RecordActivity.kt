/*
 * Runs a camera recording screen: it checks camera and microphone permission, opens a filtered
 * preview through RecordViewModel, and fills the scrolling text layer tcqLayout with the saved
 * edit of the script or the script's own content. Recording state lives in isRecord, isPaused and
 * isUserPaused. A countdown comes before recording, the record button then toggles pause and
 * resume, "record again" deletes the output file and rebuilds the session, and finish stops the
 * recorder and extracts the audio. Result flows from the view model are collected in lifecycle
 * jobs: an upload success yields a task id that is polled every two seconds, a task success parses
 * subtitles and sends a report, and 400 errors lead once to failed-recording handling. Lifecycle
 * callbacks pause and resume preview and recording, and onDestroy releases the camera and cancels
 * every job.
 */
package com.lorbezo.ai.ui.record

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import com.hjq.permissions.permission.PermissionLists
import com.hjq.permissions.permission.base.IPermission
import com.lorbezo.ai.R
import com.lorbezo.ai.base.BaseActivity
import com.lorbezo.ai.bean.HuoShanReturnSubtitle
import com.lorbezo.ai.bean.MyPreferencesResponse
import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.bean.ScriptBean
import com.lorbezo.ai.bean.WavResponse
import com.lorbezo.ai.dao.ScriptEditContentManager
import com.lorbezo.ai.databinding.RecordLayoutFragmentBinding
import com.lorbezo.ai.network.UiState
import com.lorbezo.ai.util.AudioExtractor
import com.lorbezo.ai.util.ClickUtils
import com.lorbezo.ai.util.ExtraAudioListener
import com.lorbezo.ai.util.LoadingDialog
import com.lorbezo.ai.util.LogUtil
import com.lorbezo.ai.util.MMKVUtils
import com.lorbezo.ai.util.ToastUtil
import com.lorbezo.ai.util.VideoAutoSaveSettings
import com.lorbezo.ai.util.permission.PermissionDescription
import com.lorbezo.ai.util.permission.PermissionInterceptor
import com.evnenex.gpupixel.GPUPixel
import com.tencent.mmkv.MMKV
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Setup is done in initialize(), an override of the base class hook; the onCreate override here
 * only logs after calling super.
 */
class RecordActivity : BaseActivity<RecordLayoutFragmentBinding>(RecordLayoutFragmentBinding::inflate) {
    companion object {
        /**
         * onRequestPermissionsResult acts only on results that carry this request code; results
         * with any other code go straight to super.
         */
        const val PERMISSION_REQUEST_CODE = 100
        /**
         * resumeCameraPreview checks this array directly with ActivityCompat, and every entry must
         * be granted before the preview is reopened or resumed.
         */
        val permissions = arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
        )
        private const val TAG = "RecordActivity"
    }

    /**
     * Parsed in initialize from the "scriptBean" intent extra. Its id keys the saved edit content,
     * its content is the fallback text, and a positive logId lets failure handling go on even when
     * local saving is off.
     */
    internal lateinit var scriptBean: ScriptBean
    /**
     * Decides whether the record button starts a countdown or toggles pause, and whether onPause
     * and onResume touch the recording; finishRecording and record-again clear it.
     */
    var isRecord = false
    /**
     * Set by the record button and by onPause; onResume clears it again unless the user paused on
     * purpose.
     */
    internal var isPaused = false
    /**
     * Cancelled by finishRecording and by cancelFlowCollection; internal visibility lets other
     * code in the module assign it.
     */
    internal var job: Job? = null
    /**
     * Holds the task polling loop started by startPollingTask; handleTaskSuccess cancels it once a
     * result is parsed or parsing fails.
     */
    private var checkJob: Job? = null
    private var uploadJob: Job? = null
    private var taskJob: Job? = null
    private var perfJob: Job? = null
    private var cameraVisJob: Job? = null
    private var productUploadJob: Job? = null
    /**
     * Reset to 0 when the user records again.
     */
    internal var timeLeftInMillis: Long = 0
    /**
     * Assigned only in handleTaskSuccess; reading it before a task succeeds throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var resultSubtitleInfo: HuoShanReturnSubtitle
    internal val recordViewModel: RecordViewModel by viewModels()
    private lateinit var meiyanPopup: MeiyanPopup
    private lateinit var subtitleEditPopup: SubtitleEditPopup // 编辑字幕弹窗
    /**
     * Lets onResume tell a pause the user chose apart from one that onPause forced, so leaving the
     * screen and coming back keeps a user pause in place.
     */
    private var isUserPaused = false // 用户主动暂停标志
    /**
     * Stores the last task id from an upload success; the polling loop uses its own parameter
     * instead.
     */
    private var taskId: String = ""
    private val appVersion: String by lazy {
        try {
            "3.1.6"
        } catch (e: Exception) {
            try {
                val info = packageManager.getPackageInfo(packageName, 0)
                info.versionName ?: ""
            } catch (e: Exception) {
                ""
            }
        }
    }

    /**
     * Nullable and called with a safe call in finishRecording, so extraction is skipped if it is
     * null.
     */
    private var audioExtractor: AudioExtractor? = null
    /**
     * Nothing in this class resets this flag, so processFailedRecordingIfNeeded does its work at
     * most once per activity instance, even across record-again.
     */
    private var hasHandledFailedRecording = false

    override fun initialize() {
        super.initialize()
        binding.perfPanelTv.visibility = View.GONE
        // Mirrors the preview view.
        binding.cameraRecordView.setMirror(true)
        // The GPUPixel context is set before checkPermission, which may open the preview at once.
        GPUPixel.setContext(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        scriptBean = Gson().fromJson(intent.getStringExtra("scriptBean"), ScriptBean::class.java)
        // Opens the camera right away when both permissions are held; otherwise it asks for them.
        checkPermission()
        onClickListener()
        // 开始收集录制结果数据
        startFlowCollection()
        // The popup's filter choice goes to the view model, while speed and font size go straight
        // to the text layer.
        meiyanPopup = MeiyanPopup(this, object : MeiyanPopup.IContentClickListener {
            override fun onFilterItemClick(position: Int) {
                recordViewModel.setFilterStyle(position)
            }

            override fun onVoiceSpeedClick(speed: Int) {
                // 设置字幕滚动速度
                binding.tcqLayout.setScrollSpeed(speed)
            }

            override fun onFontSizeClick(type: Int) {
                // 设置字幕字体大小
                binding.tcqLayout.setScrollTextSize(type)
            }
        })

        audioExtractor = AudioExtractor(this)

        // onDismiss restores the text layer that the tcq_edit_tv click hides before showing this
        // popup.
        subtitleEditPopup = SubtitleEditPopup(this, this, onContentChanged = { newContent ->
            // 保存成功后的处理，更新字幕层内容
            binding.tcqLayout.setText(newContent)
        },
            onDismiss = {
                // 弹窗关闭时显示字幕层
                binding.tcqLayout.visibility = View.VISIBLE
            })
        // Stays hidden until recording runs; resuming from a pause makes it visible again.
        binding.recordIcon.visibility = View.GONE
        binding.countdownLl.setOnClickListener { // do nothing 防穿透
        }
    }

    /**
     * Acts only when the stored filter_position is 0 or missing. An empty preference or a null
     * parse stores 1. Otherwise an empty gender is treated as "1", so "1" or empty stores 1 and
     * any other value, for example "2", stores 5.
     */
    private fun initDefaultFilter() {
        // 根据用户偏好中的性别设置默认滤镜
        if (MMKVUtils.getInt("filter_position", 0) == 0) {
            val userProfile = MMKVUtils.getString("user_interest_preference", "")
            if (userProfile.isNotEmpty()) {
                val userProfileApi = Gson().fromJson(userProfile, MyPreferencesResponse::class.java)
                if (userProfileApi != null) {
                    val gender = userProfileApi.gender ?: ""
                    val gender2 = if (gender.isEmpty()) {
                        "1"
                    } else {
                        gender
                    }
                    MMKVUtils.put("filter_position", if (gender2 == "1") 1 else 5)
                } else {
                    MMKVUtils.put("filter_position", 1)
                }
            } else {
                MMKVUtils.put("filter_position", 1)
            }

        }
    }

    private fun checkPermission() {
        // Both camera and microphone must be granted; a partial grant still goes to
        // requestPermission.
        if (XXPermissions.isGrantedPermissions(
                this@RecordActivity,
                listOf(PermissionLists.getCameraPermission(), PermissionLists.getRecordAudioPermission())
            )
        ) {
            openCameraRecord()
        } else {
            requestPermission()
        }
    }

    /**
     * The callback only logs the outcome and does not open the camera itself, so opening after a
     * grant is left to other paths such as resumeCameraPreview.
     */
    private fun requestPermission() {
        XXPermissions.with(this@RecordActivity)
            .permission(PermissionLists.getCameraPermission())
            .permission(PermissionLists.getRecordAudioPermission())
            .interceptor(PermissionInterceptor())
            .description(PermissionDescription())
            .request(object : OnPermissionCallback {
                override fun onResult(grantedList: MutableList<IPermission>, deniedList: MutableList<IPermission>) {
                    if (deniedList.isNotEmpty()) {
                        Log.i(TAG, "权限被拒绝")
                        Log.i("PERF_RESOLUTION", "权限请求被拒绝")
                    } else {
                        Log.i(TAG, "允许授权")
                        Log.i("PERF_RESOLUTION", "所有权限已成功获取")
                    }
                }
            })
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        Log.i(TAG, "onRequestPermissionsResult")
        Log.i("PERF_RESOLUTION", "权限请求结果回调")
        // One denied entry marks the whole request as failed. An empty grantResults array counts
        // as all granted and opens the camera.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // 检查所有权限是否被授予
            var allPermissionsGranted = true
            for (result in grantResults) {
                if (result == PackageManager.PERMISSION_DENIED) {
                    allPermissionsGranted = false
                    break
                }
            }

            if (allPermissionsGranted) {
                // 所有权限已授予，执行相机初始化操作
                Log.i("PERF_RESOLUTION", "权限请求通过，准备打开相机")
                openCameraRecord()
            } else {
                // 如果有权限被拒绝，显示提示信息
                Log.i("PERF_RESOLUTION", "权限请求被拒绝")
                ToastUtil.showShortMessage(this@RecordActivity, "需要您同意相机权限", Toast.LENGTH_SHORT)
            }
        }
        // super is called after local handling so the base class and libraries still see the
        // result.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun openCameraRecord() {
        Log.i("PERF_RESOLUTION", "openCameraRecord方法被调用")
        // Fill mode is set before the preview opens.
        binding.cameraRecordView.setFillMode(2)
        // 打开相机预览并设置滤镜
        recordViewModel.openCameraPreview(binding.cameraRecordView, this)
        // Reading the stored filter is wrapped so that an MMKV or filter error does not stop the
        // preview; if nothing is stored, position 1 is used.
        try {
            val filterPosition = MMKV.defaultMMKV().getInt("filter_position", 1)
            recordViewModel.setFilterStyle(filterPosition)
        } catch (_: Exception) {
        }
        // 从本地获取字幕内容
        lifecycleScope.launch {
            // A saved edit for this script id takes priority. A null result falls back to the
            // script's content, and null or empty text becomes "".
            var content = ScriptEditContentManager.getEditContent(scriptBean.id)
            if (content == null) {
                content = scriptBean.content
            }
            val contentText = if (content.isNullOrEmpty()) "" else content
            binding.tcqLayout.setText(contentText)
        }
    }

    private fun onClickListener() {
        // Switching camera needs both permissions; without them it asks again.
        binding.ivSwitchCamera.setOnClickListener {
            if (XXPermissions.isGrantedPermissions(
                    this@RecordActivity,
                    listOf(PermissionLists.getCameraPermission(), PermissionLists.getRecordAudioPermission())
                )
            ) {
                recordViewModel.switchCamera()
            } else {
                requestPermission()
            }
        }

        // From idle, the recorder is prepared before the countdown so it is ready when
        // RecordStartAction runs at the end. While recording, the same button toggles pause and
        // resume.
        binding.recordRb.setOnClickListener {
            if (XXPermissions.isGrantedPermissions(
                    this@RecordActivity,
                    listOf(PermissionLists.getCameraPermission(), PermissionLists.getRecordAudioPermission())
                )
            ) {
                when (isRecord) {
                    false -> {
                        // 开始录制
                        binding.ticiqiTv.visibility = View.GONE
                        binding.meiyanTv.visibility = View.GONE
                        // 在启动倒计时前预先准备好录制器
                        recordViewModel.prepareRecorder()
                        // 开始倒计时
                        setCountdownVisibility(View.VISIBLE)
                        binding.timeNoticeTv.text = getString(R.string.record_start_time)
                        // 倒计时结束，进入录制状态
                        recordViewModel.countDownAction(binding.countdownTv, RecordStartAction(this@RecordActivity))
                    }

                    true -> {
                        // Record again and finish are shown only while paused and are hidden again
                        // on resume.
                        if (!isPaused) {
                            // 暂停录制
                            isPaused = true
                            isUserPaused = true // 标记为用户主动暂停
                            recordViewModel.pauseRecording()
                            binding.recordIcon.visibility = View.GONE
                            binding.tcqLayout.pauseScroll()
                            binding.recordAgainTv.visibility = View.VISIBLE
                            binding.finishTv.visibility = View.VISIBLE
                        } else {
                            // 继续录制
                            isPaused = false
                            isUserPaused = false // 清除用户主动暂停标记
                            recordViewModel.resumeRecording()
                            binding.recordIcon.visibility = View.VISIBLE
                            binding.tcqLayout.resumeScroll()
                            binding.recordAgainTv.visibility = View.GONE
                            binding.finishTv.visibility = View.GONE
                        }
                    }
                }
            } else {
                requestPermission()
            }
        }

        // Does nothing when fileOutputPath is empty. The steps run in order: delete the old file,
        // stop the collectors so stale results are ignored, reset the recorder, reopen the preview
        // on the same camera, reapply the filter, reload the text, reset flags and UI, restart the
        // collectors, prepare, then count down with RecordRestartAction.
        binding.recordAgainTv.setOnClickListener {
            // 确保文件路径不为空
            if (RecordViewModel.fileOutputPath.isNotEmpty()) {
                // 在释放录制器前先处理文件
                val outputFile = File(RecordViewModel.fileOutputPath)
                // Removes the previous take before a new recording can reuse the path.
                if (outputFile.exists()) {
                    outputFile.delete()
                }
                // 取消之前的回调，防止接收到旧会话的数据
                cancelFlowCollection()
                // 保存当前相机ID
                val currentCameraId = recordViewModel.getCurrentCameraId()
                // The camera id is captured before resetRecorder so the reopened preview stays on
                // the camera the user had picked.
                LogUtil.i(TAG, "重新录制 - 当前摄像头ID: $currentCameraId")
                // 重置录制器状态
                recordViewModel.resetRecorder()
                // 使用初始的方式重新打开相机预览
                recordViewModel.openCameraPreview(binding.cameraRecordView, this, currentCameraId)
                // 重置滤镜
                try {
                    val filterPosition = MMKV.defaultMMKV().getInt("filter_position", 1)
                    recordViewModel.setFilterStyle(filterPosition)
                } catch (_: Exception) {
                }
                // Stops the scroll before the reloaded text replaces the old text.
                binding.tcqLayout.stopAutoScroll()
                lifecycleScope.launch {
                    // 重新加载字幕内容
                    val content = ScriptEditContentManager.getEditContent(scriptBean.id) ?: scriptBean.content
                    binding.tcqLayout.setText(content ?: "")
                }
                // 显示字幕层
                binding.tcqLayout.visibility = View.VISIBLE

                // 重置所有必要的变量和UI状态
                isRecord = false
                isPaused = false
                isUserPaused = false // 重置用户暂停标志
                // Clearing these flags makes the record button treat the next tap as a fresh start
                // until the restart action runs.
                timeLeftInMillis = 0

                // 更新UI为初始状态
                binding.recordTv.visibility = View.GONE
                binding.ticiqiTv.visibility = View.GONE
                binding.meiyanTv.visibility = View.GONE
                binding.recordAgainTv.visibility = View.GONE
                binding.finishTv.visibility = View.GONE
                binding.recordIcon.visibility = View.GONE

                // 显示倒计时控件
                setCountdownVisibility(View.VISIBLE)
                // Shows the same start notice as the first recording.
                binding.timeNoticeTv.text = getString(R.string.record_start_time)
                // 重新启动 Flow 收集
                startFlowCollection()
                // 重新启动录制器
                recordViewModel.prepareRecorder()
                // 开始倒计时
                // 倒计时结束，进入录制状态
                recordViewModel.countDownAction(binding.countdownTv, RecordRestartAction(this@RecordActivity))
            }
        }

        // Guarded against repeat taps. From Android 10 onward no storage permission is asked for.
        // Below that, WRITE_EXTERNAL_STORAGE must be granted, and a denial simply does nothing.
        ClickUtils.setOnSingleClickListener(binding.finishTv) {
            // 检查存储权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                finishRecording()
            } else {
                if (XXPermissions.isGrantedPermissions(
                        this,
                        listOf(PermissionLists.getWriteExternalStoragePermission())
                    )
                ) {
                    finishRecording()
                } else {
                    XXPermissions.with(this)
                        .permission(PermissionLists.getWriteExternalStoragePermission())
                        .interceptor(PermissionInterceptor())
                        .description(PermissionDescription())
                        .request(
                            object : OnPermissionCallback {
                                override fun onResult(
                                    grantedList: MutableList<IPermission>,
                                    deniedList: MutableList<IPermission>
                                ) {
                                    if (deniedList.isEmpty()) {
                                        finishRecording()
                                    }
                                }
                            }
                        )
                }
            }
        }
        binding.ticiqiTv.setOnClickListener {
            // 切换字幕显示/隐藏
            val isVisible = binding.tcqLayout.visibility == View.VISIBLE
            // Toggles between VISIBLE and GONE; any other state counts as hidden and becomes
            // VISIBLE.
            binding.tcqLayout.visibility = if (isVisible) View.GONE else View.VISIBLE
        }

        binding.meiyanTv.setOnClickListener {
            // Opens the same popup as the text settings button, but with false where that button
            // passes true.
            if (XXPermissions.isGrantedPermissions(
                    this@RecordActivity,
                    listOf(PermissionLists.getCameraPermission(), PermissionLists.getRecordAudioPermission())
                )
            ) {
                meiyanPopup.controlShow(false, binding.root)
            } else {
                requestPermission()
            }
        }

        // 字幕设置按钮点击事件
        binding.tcqLayout.findViewById<TextView>(R.id.tcq_setting_tv).setOnClickListener {
            meiyanPopup.controlShow(true, binding.root)
        }

        // 编辑字幕按钮点击事件
        binding.tcqLayout.findViewById<TextView>(R.id.tcq_edit_tv).setOnClickListener {
            // The popup gets the script id and the script's own content; a saved edit is not
            // passed in here.
            subtitleEditPopup.setData(
                scriptBean.id,
                scriptBean.content ?: ""
            )
            // 隐藏字幕层
            binding.tcqLayout.visibility = View.GONE
            subtitleEditPopup.show()
        }

        // 关闭字幕按钮点击事件
        binding.tcqLayout.findViewById<ImageView>(R.id.tcq_close_iv).setOnClickListener {
            // 隐藏字幕层
            binding.tcqLayout.visibility = View.GONE
        }

        binding.backIv.setOnClickListener {
            // Closes the screen; camera release and job cancellation follow in onDestroy.
            finish()
        }
    }

    fun finishRecording() {
        // Can be called when not recording: the stop step is skipped, but audio extraction from
        // fileOutputPath still runs.
        if (isRecord) {
            // 结束录制
            recordViewModel.stopRecorder()
            isRecord = false
            isPaused = false
            isUserPaused = false // 重置用户暂停标志
            binding.recordIcon.visibility = View.GONE
            binding.tcqLayout.stopAutoScroll()
            job?.cancel()
        }
        // The loading dialog stays up until a failure path dismisses it: a 400 error, a polling
        // timeout, or onDestroy.
        LoadingDialog.show(this,"字幕生成中...")
        // Extraction runs on the IO dispatcher; progress and results go to RecordFileListener, and
        // the returned file is only logged here.
        lifecycleScope.launch(Dispatchers.IO) {
            val extractAudiofile = audioExtractor?.extractAudioFromPath(RecordViewModel.fileOutputPath,
                progressCallback = RecordFileListener(this@RecordActivity))
            LogUtil.i(TAG,"extractAudiofile-->${extractAudiofile?.name}---->${extractAudiofile?.absolutePath}")
        }
    }

    /**
     * 开始收集 Flow 数据
     */
    private fun startFlowCollection() {
        // Each collector uses collectLatest, so a new emission cancels the handling of the
        // previous one. Jobs are kept in fields so that cancelFlowCollection can stop them and
        // record-again can start them again.
        uploadJob = lifecycleScope.launch {
            recordViewModel.wavUploadFlow.collectLatest { state ->
                when (state) {
                    is UiState.Loading -> {
                    }

                    is UiState.Success -> {
                        handleUploadSuccess(state)
                    }

                    is UiState.Error -> {
                        LogUtil.i(
                            TAG,
                            "-wavUploadFlow->${state.code}--${state.exception.message}-"
                        )
                        // Only code 400 dismisses the dialog and starts failure handling; other
                        // error codes are only logged and the dialog stays up.
                        if (state.code == 400) {
                            LoadingDialog.dismiss()
                            processFailedRecordingIfNeeded()
                        }
                    }

                    else -> {}
                }
            }
        }
        taskJob = lifecycleScope.launch {
            recordViewModel.wavTaskFlow.collectLatest { state ->
                when (state) {
                    is UiState.Loading -> {

                    }

                    is UiState.Success -> {
                        handleTaskSuccess(state)
                    }

                    is UiState.Error -> {
                        LogUtil.i(
                            TAG,
                            "-wavTaskFlow->${state.code}--${state.exception.message}-"
                        )
                        // Same 400-only rule as the upload collector, applied to task status
                        // checks.
                        if (state.code == 400) {
                            LoadingDialog.dismiss()
                            processFailedRecordingIfNeeded()
                        }
                    }

                    else -> {

                    }
                }
            }
        }
        cameraVisJob = lifecycleScope.launch {
            recordViewModel.cameraPreviewVisibleFlow.collectLatest { show ->
                if (show == true) {
                }
            }
        }

        // This job is kept in productUploadJob, so cancelFlowCollection stops it like the others.
        productUploadJob = lifecycleScope.launch {
            recordViewModel.productUploadFlow.collectLatest {
                handleUiState(it)
            }

        }
    }

    internal fun processFailedRecordingIfNeeded() {
        // The flag is set before the early returns below, so later failures are skipped even if
        // this call creates no task.
        if (hasHandledFailedRecording) return
        hasHandledFailedRecording = true
        // User id read from MMKV picks the per-user local-save setting.
        val userId = MMKVUtils.getInt("user_id")
        val isUserRecordEnable = VideoAutoSaveSettings.isRecordedVideoEnabled(userId)
        val scriptLogId =
            scriptBean.logId?.takeIf { it > 0 }
        // With local saving off and no usable logId there is nothing to do, so the method logs a
        // warning and returns.
        if (isUserRecordEnable.not() && scriptLogId == null) {
            LogUtil.w(TAG, "录制处理失败且尚未获得 logId，无法创建视频上传任务")
            return
        }
        // The saving dialog appears only when local saving is on; processFailedRecording then gets
        // the logId, which may be null.
        if (isUserRecordEnable) {
            LoadingDialog.show(this, "视频保存中")
        }
        lifecycleScope.launch {
            LogUtil.i(TAG, "processFailedRecording---->userId=$userId, logId=$scriptLogId, localSave=$isUserRecordEnable")
            processFailedRecording(scriptLogId, userId, isUserRecordEnable)
        }
    }

    /**
     * 处理任务成功结果
     */
    internal fun handleTaskSuccess(state: UiState.Success<ResultBean<WavResponse>>) {
        state.let { data ->
            try {
                // resp carries a JSON string; when it is empty the result is not ready, so the
                // method returns and polling goes on.
                val response = data.data.data
                // 检查字幕内容
                if (response.resp.isEmpty()) {
                    return
                }
                resultSubtitleInfo =
                    Gson().fromJson(response.resp, HuoShanReturnSubtitle::class.java)
                LogUtil.i(TAG, "handleTaskSuccess---->$resultSubtitleInfo")
                // Only code 0 stops polling and reports the recording with scriptBean.id and 1;
                // any other code leaves polling running until success or timeout.
                if (resultSubtitleInfo.code == 0) {
                    checkJob?.let {
                        if (it.isActive) {
                            it.cancel()
                        }
                    }
                    // 发送录制报告
                    lifecycleScope.launch {
                        recordViewModel.recordReport(scriptBean.id, 1)
                    }
                }
            } catch (e: Exception) {
                // A parse error shows a toast and also stops polling, so no further checks are
                // made.
                LogUtil.e(TAG, "handleTaskSuccess---->JSON parsing error: ${e.message}")
                ToastUtil.showShortMessage(this@RecordActivity, "数据解析失败", Toast.LENGTH_SHORT)
                checkJob?.let {
                    if (it.isActive) {
                        it.cancel()
                    }
                }
            }
        }
    }

    /**
     * 处理上传成功结果
     */
    internal fun handleUploadSuccess(state: UiState.Success<ResultBean<WavResponse>>) {
        state.let { data ->
            // 提取任务ID
            val taskId = data.data.data.resp
            // An empty id starts no polling, and the loading dialog stays as it is.
            if (taskId.isNotEmpty()) {
                this@RecordActivity.taskId = taskId
                startPollingTask(taskId)
            } else {
                LogUtil.e(TAG, "Empty task ID received")
            }
        }
    }

    /**
     * 开始轮询任务状态
     */
    private fun startPollingTask(taskId: String) {
        // Calls checkUploadTask up to 10 times, 2 seconds apart, which is about 20 seconds in all;
        // results come back through wavTaskFlow, whose handler cancels this job. For example, the
        // tenth check at about 18 s is followed by a delay to 20 s, then the timeout branch runs.
        // If the job is cancelled, delay throws and the timeout branch is skipped.
        checkJob = lifecycleScope.launch(Dispatchers.IO) {
            val maxRetries = 10 // 最大重试次数
            var retryCount = 0
            while (isActive && retryCount < maxRetries) {
                recordViewModel.checkUploadTask(taskId)
                delay(2000) // 每2秒轮询一次
                retryCount++
            }
            // 超过最大重试次数，终止轮询
            if (retryCount >= maxRetries) {
                // The dialog is dismissed on the UI thread because this loop runs on the IO
                // dispatcher.
                runOnUiThread { LoadingDialog.dismiss() }
                cancel()
                ToastUtil.showShortMessage(this@RecordActivity, "任务处理超时", Toast.LENGTH_SHORT)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // While recording it marks the state as paused and pauses both preview and recording;
        // isUserPaused is left alone so onResume can tell the two kinds of pause apart. Errors are
        // logged so the lifecycle goes on.
        try {
            if (isRecord) {
                isPaused = true
                // 暂停相机预览
                recordViewModel.pauseCameraPreview()
                // 暂停录制
                recordViewModel.pauseRecording()
            } else {
                // 未录制时也暂停相机预览
                recordViewModel.pauseCameraPreview()
            }
        } catch (e: Exception) {
            LogUtil.e(TAG, "暂停时处理相机资源失败: ${e.message}")
        }
    }

    override fun onResume() {
        super.onResume()
        Log.i("PERF_RESOLUTION", "onResume方法被调用")
        // 确保相机资源正确初始化
        try {
            // 恢复相机预览
            if (isRecord) {
                // 检查用户主动暂停状态
                if (isUserPaused) {
                    Log.i("PERF_RESOLUTION", "用户处于主动暂停状态，保持暂停")
                    // 用户主动暂停，恢复预览但不恢复录制
                    resumeCameraPreview()
                } else {
                    Log.i("PERF_RESOLUTION", "当前处于录制状态，恢复录制")
                    // 恢复录制状态
                    isPaused = false
                    resumeCameraPreview()
                    recordViewModel.resumeRecording()
                }
            } else {
                resumeCameraPreview()
            }
            // Hides noticeTv 3 seconds after every resume.
            binding.root.postDelayed({
                binding.noticeTv.visibility = View.GONE
            }, 3000)
        } catch (e: Exception) {
            LogUtil.e(TAG, "恢复时处理相机资源失败: ${e.message}")
        }
    }

    /**
     * 恢复相机预览的逻辑
     */
    private fun resumeCameraPreview() {
        // 检查权限状态
        val hasPermissions = permissions.all {
            ActivityCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
        }
        // Without permissions nothing happens. With permissions, a camera that is not initialized
        // is fully reopened through openCameraRecord, which also reapplies the filter and reloads
        // the text. An initialized camera only resumes its preview.
        val isCameraInitialized = recordViewModel.isCameraInitialized()
        Log.i("PERF_RESOLUTION", "权限状态: $hasPermissions, 相机已初始化: $isCameraInitialized")
        // 如果权限已获得但相机未初始化，重新初始化
        if (hasPermissions && !isCameraInitialized) {
            Log.i("PERF_RESOLUTION", "满足条件，准备重新初始化相机")
            openCameraRecord()
        } else if (hasPermissions && isCameraInitialized) {
            Log.i("PERF_RESOLUTION", "相机已初始化，尝试恢复预览")
            recordViewModel.resumeCameraPreview()
        } else {
            Log.i("PERF_RESOLUTION", "不满足重新初始化条件，跳过相机初始化")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("ActivityLifecycle", "onCreate, savedInstanceState=$savedInstanceState")
    }

    override fun onDestroy() {
        super.onDestroy()
        // The dialog is dismissed first. Camera release errors are logged so that the abort and
        // the cancellation below still run.
        LoadingDialog.dismiss()
        Log.d("ActivityLifecycle", "onDestroy")
        try {
            // 确保释放相机资源
            recordViewModel.releaseCamera()
        } catch (e: Exception) {
            LogUtil.e(TAG, "释放相机资源失败: ${e.message}")
        }
        // 中止未完成的录制
        recordViewModel.abortPendingRecording()
        // 取消 Flow 收集
        cancelFlowCollection()
    }

    /**
     * 取消所有 Flow 收集
     */
    private fun cancelFlowCollection() {
        // Cancels and nulls all seven job fields, including job and checkPolling's checkJob, so
        // record-again also stops any polling from the previous session.
        uploadJob?.cancel()
        taskJob?.cancel()
        job?.cancel()
        checkJob?.cancel()
        perfJob?.cancel()
        cameraVisJob?.cancel()
        productUploadJob?.cancel()
        productUploadJob = null
        uploadJob = null
        taskJob = null
        job = null
        checkJob = null
        perfJob = null
        cameraVisJob = null
    }

    /**
     * 设置倒计时区域的可见性和点击行为。
     * 可见时可点击以拦截点击事件，避免穿透到下层；不可见时不可点击。
     */
    internal fun setCountdownVisibility(visibility: Int) {
        binding.countdownLl.visibility = visibility
        binding.countdownLl.isClickable = visibility == View.VISIBLE
    }
}
