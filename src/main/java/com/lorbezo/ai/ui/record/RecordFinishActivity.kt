/*
 * Edit screen for a finished recording: an ExoPlayer preview with a PAG overlay rebuilt from
 * subtitles, style, title, personal card and picture-in-picture clips. It also handles background
 * music, watermarking, one-click Coze composition and saving. readExtras fills the page state from
 * intent extras and an optional local draft before anything else runs; initialize then sets up
 * music, panels, the player and the first PAG rebuild. A 40 ms ticker pushes the player position
 * into the PAG view and skips subtitle segments marked deleted. Composition goes through a Coze
 * submit, a 2-second polling loop and a local compose, with progress combining a timed estimate
 * and reported percentages.
 */
package com.lorbezo.ai.ui.record

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.ReturnCode
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.gson.Gson
import com.lorbezo.ai.MainActivity
import com.lorbezo.ai.R
import com.lorbezo.ai.base.BaseActivity
import com.lorbezo.ai.bean.ClipsInfo
import com.lorbezo.ai.bean.CozeJobReturnBean
import com.lorbezo.ai.bean.JobTaskReturnBean
import com.lorbezo.ai.bean.LocalScriptBean
import com.lorbezo.ai.bean.MediaInfo
import com.lorbezo.ai.bean.PagInfo
import com.lorbezo.ai.bean.PersonalCard
import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.bean.ScriptBean
import com.lorbezo.ai.bean.SubtitleInfo
import com.lorbezo.ai.dao.LocalScriptDatabase
import com.lorbezo.ai.databinding.RecordFinishLayoutBinding
import com.lorbezo.ai.network.UiState
import com.lorbezo.ai.ui.cover.CoverDesignActivity
import com.lorbezo.ai.ui.dialog.CommonDialog
import com.lorbezo.ai.ui.dialog.WatermarkSelectDialog
import com.lorbezo.ai.ui.effects.VideoEffectRenderPlan
import com.lorbezo.ai.ui.effects.VideoEffectTypes
import com.lorbezo.ai.ui.effects.VideoEffectsComposer
import com.lorbezo.ai.ui.mine.PersonCardActivity
import com.lorbezo.ai.ui.pip.PipTemplate
import com.lorbezo.ai.ui.pip.PipUpdateManager
import com.lorbezo.ai.ui.record.component.MusicManagerController
import com.lorbezo.ai.ui.record.component.playMusic
import com.lorbezo.ai.ui.watermark.WatermarkRepository
import com.lorbezo.ai.ui.watermark.WatermarkType
import com.lorbezo.ai.util.ComposeProgressEstimator
import com.lorbezo.ai.util.LogUtil
import com.lorbezo.ai.util.MMKVUtils
import com.lorbezo.ai.util.VideoAutoProcessResult
import com.lorbezo.ai.util.VideoUtil
import com.lorbezo.ai.util.gallery.VideoGalleryManager
import com.lorbezo.ai.util.pag.NewDealPagUtil
import com.lorbezo.ai.util.pag.SubtitleTimelineDiagnosticLogger
import com.lorbezo.ai.util.pag.style.StyleManager
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.libpag.PAGComposition
import org.libpag.PAGFile
import org.libpag.PAGImage
import org.libpag.PAGMovie

/**
 * 录制完成后的编辑页：预览（ExoPlayer + PAG 叠加）、风格、字幕/音乐/画中画管理、水印、合成保存、删除与重拍。
 * 具体步骤大多在同包的辅助类与扩展函数里，这里保存状态并把它们串起来。
 */
class RecordFinishActivity :
    BaseActivity<RecordFinishLayoutBinding>(RecordFinishLayoutInflater) {

    companion object {
        private const val TAG = "RecordFinishActivity"
        /**
         * Passed to both uploadCozeTask and checkCozeTask, so submission and polling address the
         * same workflow.
         */
        private const val COZE_WORKFLOW_ID = "7524245813851357184"
        /** Coze 轮询间隔 */
        private const val COZE_POLL_INTERVAL_MS = 2_000L
        /** 等待 Coze 结果时进度条最多走到的值，人脸分析与合成从这里继续 */
        private const val COZE_WAIT_PROGRESS_MAX = 10
        /**
         * Used whenever no music file name is set, both at start-up and in getSelectedMusic.
         */
        private const val DEFAULT_MUSIC_FILE = "bg_music_1.m4a"

        /**
         * Result keys that onPipDesignResult reads back from the picture-in-picture design screen.
         */
        const val EXTRA_PIP_TEMPLATE = "extra_pip_template"
        const val EXTRA_PIP_MEDIA_PATH = "extra_pip_media_path"
        const val EXTRA_PIP_IS_VIDEO = "extra_pip_is_video"
        const val EXTRA_PIP_TRIM_START_MS = "extra_pip_trim_start_ms"
        const val EXTRA_PIP_TRIM_END_MS = "extra_pip_trim_end_ms"
    }

    val recordViewModel: RecordFinishViewModel by viewModels()
    var player: ExoPlayer? = null
    /**
     * Attached to musicController in initialize and released in onDestroy.
     */
    val bgmPlayer: MediaPlayer = BgmPlayerFactory()
    val musicController = MusicManagerController()
    val watermarkRepository: WatermarkRepository by lazy(RecordFinishWatermarkRepositoryProvider)
    internal var subtitleTimelineDiagnostics: SubtitleTimelineDiagnosticLogger? = null
    val videoEffectsComposer: VideoEffectsComposer by lazy { VideoEffectsComposer(this) }
    /**
     * Registered as a property initialiser, so it exists before the activity is started, as
     * registerForActivityResult requires.
     */
    val pipDesignLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onPipDesignResult(result)
        }

    // ---- 页面数据 ----
    var outputPath: String = ""
    var scriptBeanID: Int = 0
    var logId: Int = 0
    var title: String = ""
    var scriptBean: ScriptBean? = null
    var isDigitalHumanVideo = false
    /** 字幕（原始时间轴，删除的条目保留并打上 isDeleted） */
    var list: List<SubtitleInfo>? = null
    /** 最近一次合成用到的字幕 */
    var allList: MutableList<SubtitleInfo> = mutableListOf()
    val clipsList: MutableList<ClipsInfo> = mutableListOf()
    /** 删除片段压缩后的字幕 */
    var compositionList: List<SubtitleInfo> = emptyList()
    /**
     * Taken in readExtras after missing originalText values are filled, before any editing.
     */
    var originalSubtitleListSnapshot: List<SubtitleInfo> = emptyList()
    var personalCard: PersonalCard? = null

    // ---- 编辑设置 ----
    var selectedStyleId: Int = 0
    var selectedMusicFileName: String = ""
    /**
     * Read from MMKV at construction. A local draft with its own colour overrides it in
     * readExtras.
     */
    var subtitleColor: Int = MMKVUtils.getInt("subtitle_color", android.graphics.Color.WHITE)
    var isSubtitleShow: Boolean = true
    /** 本地草稿记录已在（从「我的作品」打开）或已写入 */
    private var localRecordSaved = false
    var isTitleShow: Boolean = true
    /**
     * Persisted flag read once. While it is true, the watermark dialog is skipped and the stored
     * type decides composeWithWatermark.
     */
    var shouldSkipWatermarkDialog: Boolean = MMKVUtils.getBoolean("digital_watermark_dialog_skipped", false)

    // ---- 播放与预览 ----
    var isComposeFinished = false
    /**
     * While a rebuild runs, togglePlay only sets playAfterPagRebuild, and the rebuild starts
     * playback when it finishes.
     */
    var isPagRebuilding = false
    var playAfterPagRebuild = false
    /**
     * Compose state mirrored from the player listener. onResume checks it before restarting music.
     */
    var isPlayingState by mutableStateOf(false)
    var wasMusicPlaying = false
    /**
     * Last position handed to the PAG view, in milliseconds. It is stored even while the PAG
     * preview is paused.
     */
    private var playbackTimeMs = 0L
    val currentPlaybackTime: Long
        get() = playbackTimeMs
    private var pagPreviewPaused = false
    private var coverIntroJob: Job? = null
    private var playbackTickerJob: Job? = null
    private var pagRebuildJob: Job? = null

    // ---- 合成进度 ----
    var composeStartMs = 0L
    /**
     * Shared by the Coze wait timer, the compose timer and compose callbacks.
     * updateComposeProgressFromCallback only ever raises it.
     */
    var lastProgress = 0
    var composePhaseStartProgress = 0
    var composeEstimatedDurationMs = 0L
    private var composeProgressJob: Job? = null
    private var cozeProgressJob: Job? = null
    /**
     * The Coze polling loop. It is cancelled on failure, on non-success statuses and in onDestroy.
     */
    var checkJob: Job? = null

    // ---- 画中画与面板 ----
    var pendingPipStartMs = 0L
    var pendingPipEndMs = 0L
    var pendingSubtitleLocate: LongRange? = null
    var musicManagerShowCount = 0
    var pipManagerShowCount = 0
    var subtitleManagerShowCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so the fields are already set for anything the base onCreate
        // triggers.
        readExtras()
        super.onCreate(savedInstanceState)
    }

    private fun readExtras() {
        scriptBean = intent.getSerializableExtra("extra_script_bean") as? ScriptBean
        isDigitalHumanVideo = intent.getBooleanExtra("extra_is_digital_human_video", false)
        isComposeFinished = intent.getBooleanExtra("extra_already_composed", false)
        outputPath = intent.getStringExtra("output").orEmpty()
        title = intent.getStringExtra("title").orEmpty()
        // The intent ids win. The script bean's ids are only defaults, and 0 is used when there is
        // no bean.
        scriptBeanID = intent.getIntExtra("scriptId", scriptBean?.id ?: 0)
        logId = intent.getIntExtra("logId", scriptBean?.logId ?: 0)
        // Blank or missing JSON leaves list null, which later code treats as empty through
        // orEmpty.
        intent.getStringExtra("list")?.takeIf { it.isNotBlank() }?.let {
            list = Gson().fromJson<List<SubtitleInfo>>(it, SubtitleInfoListType().type)
        }
        // 从「我的作品」打开本地草稿时，以草稿记录为准
        (intent.getSerializableExtra("localScript") as? LocalScriptBean)?.let { local ->
            localRecordSaved = true
            // The draft's path, id, style and music replace the intent values outright. logId,
            // title, subtitles, clips and colour are replaced only when the draft has them.
            outputPath = local.localUrl
            scriptBeanID = local.scriptId
            if (local.logId > 0) logId = local.logId
            local.titleText?.takeIf { it.isNotEmpty() }?.let { title = it }
            local.contentText?.takeIf { it.isNotEmpty() }?.let {
                list = Gson().fromJson<List<SubtitleInfo>>(it, SubtitleInfoListType().type)
            }
            local.clipsText?.takeIf { it.isNotEmpty() }?.let {
                // Clips are appended to a list that starts empty, so clipsList then holds only the
                // draft's clips.
                clipsList.addAll(Gson().fromJson<List<ClipsInfo>>(it, ClipsInfoListType().type))
            }
            selectedStyleId = local.styleId
            selectedMusicFileName = local.musicName.orEmpty()
            local.subtitleColor?.let { subtitleColor = it }
        }
        if (title.isEmpty()) {
            // Falls back to the title and subtitle joined by three spaces, the separator
            // showTitleEditor splits on. Empty parts are dropped, so a single part gets no
            // separator.
            title = listOf(scriptBean?.title, scriptBean?.subTitle).filterNot { it.isNullOrEmpty() }.joinToString("   ")
        }
        // Keeps the first text as originalText without overwriting one that already exists.
        list?.forEach { if (it.originalText == null) it.originalText = it.text }
        originalSubtitleListSnapshot = list.orEmpty().map { it.copy() }
        // compositionList is derived once here from the same list.
        compositionList = com.lorbezo.ai.util.SubtitleTimelineUtil.compressForComposition(list.orEmpty())
    }

    override fun initialize() {
        // The DAO and the PAG font are set up before the first processPAG at the end of this
        // method.
        recordViewModel.initDao(LocalScriptDatabase.getDatabase(this).scriptDao())
        recordViewModel.registerPagFont(this)
        subtitleTimelineDiagnostics = SubtitleTimelineDiagnosticLogger.create(getExternalFilesDir("logs"))
        subtitleTimelineDiagnostics?.logSubtitles("ACTIVITY_INITIAL_SUBTITLES", list)
        loadPersonCardInfo()
        if (selectedMusicFileName.isEmpty()) selectedMusicFileName = DEFAULT_MUSIC_FILE
        // Derived from the stored watermark type on every start, and again whenever the dialog is
        // skipped.
        recordViewModel.composeWithWatermark = watermarkRepository.getLocalWatermarkType() == WatermarkType.AI.value
        musicController.attach(
            bgmPlayer,
            this,
            MMKVUtils.getFloat("background_music_volume", 0.5f),
            BackgroundMusicEnabledListener,
            BackgroundMusicVolumeListener
        )
        // The preview and the music panel only start the player, so it holds the chosen track from the start.
        playMusic(this, bgmPlayer, selectedMusicFileName, musicController.getVolume(), false)

        binding.tvTitle.text = title
        // Every overlay and editor starts hidden. The compose-finished flag below decides which
        // controls show.
        binding.progressLl.visibility = View.GONE
        binding.coverOverlayIv.visibility = View.GONE
        binding.layoutEditSubtitle.visibility = View.GONE
        binding.layoutEditTitle.root.visibility = View.GONE
        binding.styleViewPager.visibility = View.GONE
        val styleManager = StyleManager()
        binding.styleViewPager.setTemplates(styleManager.styleList, selectedStyleId)
        updateAiGeneratedTagVisibility()
        refreshCoverOverlay(outputPath)
        updateMusicManagerVisibility(false)
        updatePipManagerVisibility(false)
        updateSubtitleManagerVisibility(false)

        // The layout is set for composed or uncomposed mode before the player and the PAG preview
        // are built.
        showControlViewForComposition(isComposeFinished)
        playLocalVideo()
        // Returns at once for an already composed video or an empty output path.
        processPAG()
        // 刚录完的视频：按设置自动上传 / 保存到相册
        if (intent.getBooleanExtra("extra_process_new_recording", false)) {
            recordViewModel.processRecordedVideo(outputPath, "record:$logId", logId)
        }
    }

    override fun observeData() {
        startFlowCollection()
    }

    private fun startFlowCollection() {
        // Each flow gets its own coroutine because collect suspends until its flow ends. In one
        // coroutine, later flows would wait behind earlier ones.
        lifecycleScope.launch { recordViewModel.productUploadFlow.collect(LogIdStateCollector(this@RecordFinishActivity)) }
        lifecycleScope.launch { recordViewModel.submitCozeTask.collect(UploadCozeStateCollector(this@RecordFinishActivity)) }
        lifecycleScope.launch { recordViewModel.checkCozeTask.collect(CozeTaskStateCollector(this@RecordFinishActivity)) }
        lifecycleScope.launch { recordViewModel.removeFlow.collect(DeleteScriptStateCollector(this@RecordFinishActivity)) }
        lifecycleScope.launch { recordViewModel.updateShowTitleFlow.collect(TitleUpdateStateCollector(this@RecordFinishActivity)) }
        lifecycleScope.launch { recordViewModel.getCheckCanShootFlow().collect { handleCheckRecordState(it) } }
        lifecycleScope.launch {
            recordViewModel.recordedVideoProcessState.collect(VideoAutoProcessStateCollector(this@RecordFinishActivity))
        }
    }

    override fun setListeners() {
        binding.ivBack.setOnClickListener { finish() }
        binding.goHomeBtn.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            finish()
        }
        binding.ivDelete.setOnClickListener { showDeleteDialog() }
        binding.ivPlayCb.setOnClickListener { togglePlay() }
        binding.playerView.setOnClickListener { togglePlay() }
        binding.tvClickPreview.setOnClickListener { togglePlay() }
        // Composition starts only after the watermark choice is settled, either from the saved
        // setting or from the dialog.
        binding.btnFinish.setOnClickListener { showWatermarkDialogIfNeeded { startCozeCompose() } }
        binding.saveAlbumBtn.setOnClickListener { saveToAlbum() }
        binding.editDownloadLl.setOnClickListener { saveToAlbum() }
        binding.editMoreLl.setOnClickListener { lifecycleScope.launch { checkRecord() } }
        binding.editStyleLl.setOnClickListener {
            binding.styleViewPager.visibility =
                if (binding.styleViewPager.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        // Only a different style id rebuilds the preview, so reselecting the current style does
        // nothing.
        binding.styleViewPager.setOnTemplateSelectedListener { group, _ ->
            if (group.styleId != selectedStyleId) {
                selectedStyleId = group.styleId
                processPAG()
            }
        }
        binding.editContentLl.setOnClickListener {
            subtitleManagerShowCount++
            updateSubtitleManagerVisibility(true)
        }
        binding.editMusicLl.setOnClickListener {
            musicManagerShowCount++
            updateMusicManagerVisibility(true)
        }
        binding.editPipLl.setOnClickListener {
            pipManagerShowCount++
            updatePipManagerVisibility(true)
        }
        binding.editCoverLl.setOnClickListener {
            // The callback is assigned before launching, so it is in place when the cover screen
            // returns.
            activityResultCallback = this::resetPlayerOnResult
            activityResultLauncher.launch(Intent(this, CoverDesignActivity::class.java).apply {
                putExtra(CoverDesignActivity.EXTRA_VIDEO_PATH, outputPath)
                putExtra(CoverDesignActivity.EXTRA_SCRIPT_BEAN, scriptBean)
            })
        }
        binding.editCardLl.setOnClickListener {
            // The card may have changed on that screen, so it is reloaded and the preview rebuilt
            // with it.
            activityResultCallback = {
                loadPersonCardInfo()
                processPAG()
            }
            activityResultLauncher.launch(Intent(this, PersonCardActivity::class.java))
        }
        binding.editTitleLl.setOnClickListener { showTitleEditor() }
        binding.layoutEditTitle.ivEditTitleClose.setOnClickListener {
            binding.layoutEditTitle.root.visibility = View.GONE
        }
        binding.layoutEditTitle.ivEditTitleOk.setOnClickListener { confirmTitleEdit() }
    }

    override fun onPause() {
        super.onPause()
        // Music state is captured before the pauses below change it.
        wasMusicPlaying = musicController.isPlaying()
        cancelCoverIntro("activity_pause")
        player?.pause()
        musicController.pause()
    }

    override fun onResume() {
        super.onResume()
        // Music comes back only if it was playing at pause time and isPlayingState still reads
        // true. The video itself is not restarted here.
        if (wasMusicPlaying && isPlayingState) musicController.play()
    }

    override fun onDestroy() {
        checkJob?.cancel()
        stopCozeProgressTimer()
        stopComposeProgressTimer()
        playbackTickerJob?.cancel()
        coverIntroJob?.cancel()
        player?.release()
        player = null
        musicController.stop()
        bgmPlayer.release()
        binding.pagView.composition = null
        subtitleTimelineDiagnostics?.close()
        super.onDestroy()
    }

    // ===================== 数据 =====================

    fun loadPersonCardInfo() {
        val json = MMKVUtils.getString("person_card_info", "")
        // Blank storage and JSON that fails to parse both give a null card.
        personalCard = if (json.isBlank()) null else runCatching {
            Gson().fromJson(json, PersonalCard::class.java)
        }.getOrNull()
    }

    /**
     * Returns an assets-relative path, for example music/bg_music_1.m4a when nothing is chosen.
     */
    fun getSelectedMusic(): String = "music/${selectedMusicFileName.ifEmpty { DEFAULT_MUSIC_FILE }}"

    /** 把 assets 里的文件复制到缓存目录，返回本地路径；失败时返回 null */
    fun exportAssetToCache(asset: String): String? {
        return runCatching {
            // The cache file is named after the last path segment, so music/a.m4a becomes
            // cacheDir/a.m4a. An existing non-empty copy is reused without copying again.
            val out = File(cacheDir, asset.substringAfterLast('/'))
            if (!out.exists() || out.length() == 0L) {
                assets.open(asset).use { input -> out.outputStream().use { input.copyTo(it) } }
            }
            out.absolutePath
        }.onFailure { LogUtil.e(TAG, "exportAssetToCache failed: ${it.message}") }.getOrNull()
    }

    fun persistClips() {
        recordViewModel.updateDatabaseClips(scriptBeanID, Gson().toJson(clipsList))
    }

    /** 字幕删除/恢复/编辑后，去掉落在已删除字幕或改动区间上的画中画 */
    fun syncClipsAfterSubtitleEdit(items: List<SubtitleInfo>, editedTimeRanges: List<LongRange>) {
        // Clips over deleted subtitles are dropped first, and the remaining clips are then checked
        // against the edited ranges.
        val (afterDelete, removedByDelete) = PipUpdateManager.removeClipsForDeletedSubtitles(clipsList.toList(), items)
        val (updated, removedByEdit) = PipUpdateManager.removeClipsForTimeRanges(afterDelete, editedTimeRanges)
        // Nothing is rewritten or persisted unless at least one clip was removed.
        if (removedByDelete.isEmpty() && removedByEdit.isEmpty()) return
        clipsList.clear()
        clipsList.addAll(updated)
        persistClips()
    }

    /**
     * A blank title hides the title layer even when isTitleShow is on.
     */
    fun shouldShowTitlePag(): Boolean = isTitleShow && title.isNotBlank()

    /**
     * True when a cover sidecar file exists for the current output. This decides whether the cover
     * intro plays.
     */
    fun shouldUseCoverAsset(): Boolean = VideoUtil.getCoverSidecarFile(outputPath)?.exists() == true

    fun coverSidecarPath(videoPath: String): String? =
        VideoUtil.getCoverSidecarFile(videoPath)?.takeIf { it.exists() }?.absolutePath

    internal fun splitCozeEffects(effects: List<SubtitleInfo>?): CozeEffectSplit {
        val subtitleEffects = mutableListOf<SubtitleInfo>()
        val videoEffects = mutableListOf<SubtitleInfo>()
        effects.orEmpty().forEach {
            // Normal and face-tracking effects go to the video list, and every other entry goes to
            // subtitles. A null list gives two empty lists.
            if (VideoEffectTypes.isNormalEffect(it) || VideoEffectTypes.isFaceTrackingEffect(it)) {
                videoEffects.add(it)
            } else {
                subtitleEffects.add(it)
            }
        }
        return CozeEffectSplit(subtitleEffects, videoEffects)
    }

    // ===================== 水印 =====================

    /** 首次合成时让用户选择水印，之后按保存的选择直接继续 */
    private fun showWatermarkDialogIfNeeded(onReady: () -> Unit) {
        if (shouldSkipWatermarkDialog) {
            // With the dialog skipped, the stored type is read again right before composing.
            recordViewModel.composeWithWatermark = watermarkRepository.getLocalWatermarkType() == WatermarkType.AI.value
            onReady()
            return
        }
        // A mutable boolean box, starting false, shared with WatermarkChoiceHandler.
        val confirmed = Ref.BooleanRef()
        WatermarkSelectDialog(
            this,
            onConfirmClick = WatermarkChoiceHandler(confirmed, this, onReady)
        ).show()
    }

    fun saveDigitalWatermarkSetting(type: WatermarkType) {
        // The type is persisted locally first. The suspend save then runs in lifecycleScope
        // without blocking the caller.
        persistWatermarkType(type)
        lifecycleScope.launch { saveDigitalWatermarkPreference(type) }
    }

    fun updateAiGeneratedTagVisibility() {
        val aiOn = watermarkRepository.getLocalWatermarkType() == WatermarkType.AI.value
        // The watermark animation shows only for an AI watermark on an uncomposed video.
        if (aiOn && !isComposeFinished) {
            // The PAG file is loaded only while the view has no composition. A missing or broken
            // asset leaves the view empty, but it is still made visible.
            if (binding.pagViewWatermark.composition == null) {
                runCatching { PAGFile.Load(assets, "AiWatermark.pag") }.getOrNull()?.let {
                    binding.pagViewWatermark.composition = it
                    binding.pagViewWatermark.setRepeatCount(0)
                }
            }
            binding.pagViewWatermark.visibility = View.VISIBLE
            binding.pagViewWatermark.play()
        } else {
            binding.pagViewWatermark.pause()
            binding.pagViewWatermark.visibility = View.GONE
        }
    }

    /** 选了 AI 水印时，在文件元数据里写入 AIGC 隐式标识，返回最终文件路径 */
    suspend fun embedAigcMarkerIfNeeded(path: String): String = withContext(Dispatchers.IO) {
        // Returns the input path untouched when no AI watermark is chosen or the file is missing.
        if (!recordViewModel.composeWithWatermark || !File(path).exists()) return@withContext path
        // For /a/out.mp4, the marked copy is /a/out_aigc.mp4 in the same folder.
        val marked = File(path).let { File(it.parentFile, it.nameWithoutExtension + "_aigc." + it.extension) }
        // The quotes are escaped with backslashes because the JSON sits inside a double-quoted
        // ffmpeg argument.
        val label = "{\\\"Label\\\":\\\"1\\\",\\\"ContentProducer\\\":\\\"$packageName\\\",\\\"ProduceID\\\":\\\"$logId\\\"}"
        // -map 0 keeps every stream and -c copy remuxes without re-encoding. -y overwrites a
        // leftover marked file, and use_metadata_tags lets the custom key be written into the MP4.
        val session = FFmpegKit.execute(
            "-y -i \"$path\" -map 0 -c copy -metadata AIGC=\"$label\" -movflags use_metadata_tags \"${marked.absolutePath}\""
        )
        if (ReturnCode.isSuccess(session.returnCode) && marked.length() > 0L) {
            // The cover sidecar is copied to the new path so cover lookups keep working for the
            // marked file.
            VideoUtil.copyCoverSidecar(path, marked.absolutePath)
            marked.absolutePath
        } else {
            LogUtil.w(TAG, "embed aigc marker failed: ${session.output}")
            // A failed run removes any partial output and falls back to the original path.
            marked.delete()
            path
        }
    }

    // ===================== 播放 =====================

    fun playLocalVideo() {
        if (outputPath.isEmpty()) return
        // Any previous player is released before a new one takes the TextureView.
        player?.release()
        val exoPlayer = ExoPlayer.Builder(this).build()
        player = exoPlayer
        exoPlayer.setVideoTextureView(binding.playerView)
        exoPlayer.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                isPlayingState = isPlaying
                binding.ivPlayCb.visibility = if (isPlaying) View.GONE else View.VISIBLE
                // When playback starts, the PAG overlay is unpaused, and background music starts
                // unless it is disabled in settings or the video is composed. Any stop pauses the
                // music.
                if (isPlaying) {
                    pausePagPreview(false)
                    if (MMKVUtils.getBoolean("background_music_enabled", true) && !isComposeFinished) {
                        musicController.play()
                    }
                } else {
                    musicController.pause()
                }
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED) {
                    // At the end, the PAG overlay moves to the full duration, so it shows its
                    // final frame instead of the last ticker value.
                    setCurrentPlaybackTime(exoPlayer.duration.coerceAtLeast(0L))
                }
            }
        })
        exoPlayer.setMediaItem(MediaItem.fromUri(Uri.fromFile(File(outputPath))))
        exoPlayer.prepare()
        // The video is prepared paused at 0. Playback starts only through togglePlay.
        exoPlayer.playWhenReady = false
        setCurrentPlaybackTime(0L)
        startPlaybackTicker()
    }

    private fun startPlaybackTicker() {
        playbackTickerJob?.cancel()
        playbackTickerJob = lifecycleScope.launch {
            // Every 40 ms while playing, about 25 times a second, deleted segments are skipped
            // first and then the position goes to the PAG view. The loop runs until the job is
            // replaced or cancelled, or the lifecycle scope ends.
            while (isActive) {
                val p = player
                if (p != null && p.isPlaying) {
                    skipDeletedSegmentIfNeeded(false)
                    setCurrentPlaybackTime(p.currentPosition)
                }
                delay(40L)
            }
        }
    }

    private fun togglePlay() {
        val p = player ?: return
        // A running cover intro counts as playing, so a tap during it cancels the intro instead of
        // starting playback.
        if (p.isPlaying || coverIntroJob?.isActive == true) {
            cancelCoverIntro("toggle_pause")
            p.pause()
            return
        }
        // During a PAG rebuild the request is only remembered. processPAG starts playback once the
        // rebuild finishes.
        if (isPagRebuilding) {
            playAfterPagRebuild = true
            return
        }
        // An ended video restarts from 0, moved past a deleted segment if one covers 0.
        if (p.playbackState == Player.STATE_ENDED) {
            seekPlayerWithDeletedSegmentHandling(0, playWhenReady = false)
        }
        skipDeletedSegmentIfNeeded(true)
        playWithCoverIntro()
    }

    /** 从头播放且有封面时先展示封面，再开始播放 */
    fun playWithCoverIntro() {
        val p = player ?: return
        // The cover intro is used only at position 0 or less, for an uncomposed video with a cover
        // sidecar. Any earlier intro job is replaced.
        if (!isComposeFinished && shouldUseCoverAsset() && p.currentPosition <= 0L) {
            coverIntroJob?.cancel()
            coverIntroJob = lifecycleScope.launch { playCoverIntro(p) }
        } else {
            p.play()
        }
    }

    fun cancelCoverIntro(reason: String) {
        if (coverIntroJob?.isActive == true) {
            // Logged only when an intro was actually running.
            subtitleTimelineDiagnostics?.log("COVER_INTRO_CANCEL", "reason=$reason")
        }
        coverIntroJob?.cancel()
        coverIntroJob = null
        binding.coverOverlayIv.visibility = View.GONE
        // The PAG view comes back after the cover, except for composed videos, which never show
        // it.
        if (!isComposeFinished) binding.pagView.visibility = View.VISIBLE
    }

    fun refreshCoverOverlay(videoPath: String) {
        // Without a sidecar file, the overlay image is cleared so a stale cover is not shown.
        val cover = VideoUtil.getCoverSidecarFile(videoPath)?.takeIf { it.exists() }
        if (cover == null) {
            binding.coverOverlayIv.setImageDrawable(null)
            return
        }
        binding.coverOverlayIv.setImageBitmap(BitmapFactory.decodeFile(cover.absolutePath))
    }

    fun pausePagPreview(paused: Boolean) {
        pagPreviewPaused = paused
        // INVISIBLE keeps the view's layout while it is hidden. Unpausing never reveals it for a
        // composed video.
        if (paused) binding.pagView.visibility = View.INVISIBLE
        else if (!isComposeFinished) binding.pagView.visibility = View.VISIBLE
    }

    fun setCurrentPlaybackTime(time: Long) {
        playbackTimeMs = time
        // The time is always stored, but the PAG view follows it only while the preview is not
        // paused.
        if (!pagPreviewPaused) syncPagProgress(time)
    }

    private fun syncPagProgress(timeMs: Long) {
        val composition = binding.pagView.composition ?: return
        val durationUs = composition.duration()
        if (durationUs <= 0L) return
        // composition.duration() is in microseconds: 5 000 ms of a 20 000 000 µs composition gives
        // 0.25, clamped to 0..1.
        binding.pagView.setProgress((timeMs * 1000.0 / durationUs).coerceIn(0.0, 1.0))
        binding.pagView.flush()
    }

    /** 已删除字幕对应的时间段（合并相邻/重叠的段） */
    private fun deletedRanges(): List<LongRange> {
        // Ranges are inclusive and sorted by start so one pass can merge them: 0..1000, 800..2000
        // and 3000..4000 become 0..2000 and 3000..4000.
        val ranges = list.orEmpty().filter { it.isDeleted }
            .map { it.start_time..it.end_time }
            .sortedBy { it.first }
        val merged = mutableListOf<LongRange>()
        ranges.forEach { r ->
            val last = merged.lastOrNull()
            // A range merges only if it starts at or before the previous end. A range starting at
            // 1001 after one ending at 1000 stays separate.
            if (last != null && r.first <= last.last) {
                merged[merged.size - 1] = last.first..maxOf(last.last, r.last)
            } else {
                merged.add(r)
            }
        }
        return merged
    }

    /** 跳转时若落在已删除片段内，改跳到该片段结束处 */
    fun seekPlayerWithDeletedSegmentHandling(timeMs: Long, playWhenReady: Boolean) {
        val p = player ?: return
        var target = timeMs.coerceAtLeast(0L)
        // A target inside a deleted range moves to that range's end, for example 1500 in
        // 1000..2000 goes to 2000. The result is then capped at a known duration.
        deletedRanges().firstOrNull { target in it }?.let { target = it.last }
        val duration = p.duration
        if (duration > 0L) target = target.coerceAtMost(duration)
        p.seekTo(target)
        p.playWhenReady = playWhenReady
        // The PAG overlay is synced to the corrected target, not the requested time.
        setCurrentPlaybackTime(target)
    }

    /** 播放位置进入已删除片段时跳过；删除段一直到结尾时，播放前回到开头，播放中直接结束 */
    fun skipDeletedSegmentIfNeeded(beforePlay: Boolean) {
        val p = player ?: return
        val position = p.currentPosition
        // Nothing happens unless the current position lies in a merged deleted range.
        val range = deletedRanges().firstOrNull { position in it } ?: return
        val duration = p.duration
        // For a deleted range that reaches the end, the video restarts from 0 with playWhenReady
        // kept if play has not begun yet. During play it jumps to the end so playback finishes.
        if (duration > 0L && range.last >= duration) {
            if (beforePlay) seekPlayerWithDeletedSegmentHandling(0, p.playWhenReady) else p.seekTo(duration)
            return
        }
        p.seekTo(range.last)
        subtitleTimelineDiagnostics?.log("SKIP_DELETED", "from=$position, to=${range.last}")
    }

    /** 字幕、画中画等改动后：停在开头并重建 PAG */
    fun resetPlayerAndPAG() {
        // Any intro is cancelled and the player paused before seeking to 0. The cover and the PAG
        // preview are then rebuilt from the current state.
        cancelCoverIntro("reset")
        player?.pause()
        seekPlayerWithDeletedSegmentHandling(0, playWhenReady = false)
        refreshCoverOverlay(outputPath)
        processPAG()
    }

    /** 已合成的视频自带字幕与特效，只显示播放器，不再叠加 PAG 预览 */
    fun showControlViewForComposition(composed: Boolean) {
        binding.pagView.visibility = if (composed) View.GONE else View.VISIBLE
        binding.btnFinish.visibility = if (composed) View.GONE else View.VISIBLE
        binding.editLl.visibility = if (composed) View.GONE else View.VISIBLE
        binding.bottomLl.visibility = View.VISIBLE
        binding.saveAlbumBtn.visibility = if (composed) View.VISIBLE else View.GONE
        binding.tvPreviewTip.visibility = if (composed) View.GONE else View.VISIBLE
        if (composed) updateAiGeneratedTagVisibility()
    }

    // ===================== PAG 预览 =====================

    /** 按当前字幕、风格、标题、名片与画中画重建预览用的 PAG 合成 */
    fun processPAG() {
        if (isComposeFinished || outputPath.isEmpty()) return
        // Set synchronously, so togglePlay defers playback from the moment a rebuild is requested.
        isPagRebuilding = true
        val previous = pagRebuildJob
        // Started lazily so that pagRebuildJob is this job before its body runs, even a body that
        // ends without suspending.
        pagRebuildJob = lifecycleScope.launch(start = CoroutineStart.LAZY) {
            // Waiting for the previous rebuild to finish cancelling keeps two rebuilds from
            // writing the composition at once.
            previous?.cancelAndJoin()
            try {
                // Deleted subtitles are left out and the rest are copied. With subtitles hidden,
                // an empty list is passed.
                val visible = if (isSubtitleShow) {
                    list.orEmpty().filter { !it.isDeleted }.map { it.copy() }.toMutableList()
                } else {
                    mutableListOf()
                }
                val card = personalCard
                // Card durations are given in seconds and converted here, so 3 becomes 3000 ms.
                // With no card, the card duration is 0 and titleDurationMs is null.
                val pagInfo = recordViewModel.createLocalComposition(
                    visible,
                    null,
                    title,
                    outputPath,
                    scriptBeanID,
                    logId = logId,
                    // 第一次构建时写入本地草稿记录，之后只重建预览
                    isEffect = localRecordSaved,
                    showTitle = shouldShowTitlePag(),
                    showPersonCard = card?.videoShowSwitch == 1,
                    personalCardDuration = (card?.videoShowWithinSec ?: 0L) * 1000L,
                    useStyle = selectedStyleId > 0,
                    styleId = selectedStyleId,
                    musicName = selectedMusicFileName,
                    subtitleColor = subtitleColor,
                    titleDurationMs = card?.titleShowWithinSec?.let { it * 1000L },
                )
                // After the first successful call, later rebuilds pass isEffect as true.
                localRecordSaved = true
                // Subtitle processing runs on the Default dispatcher. The result is read
                // afterwards from RecordFinishViewModel.pagComposition.
                withContext(Dispatchers.Default) {
                    recordViewModel.dealSubtitle(
                        this@RecordFinishActivity,
                        pagInfo["subtitle"],
                        pagInfo["effect"],
                        outputPath,
                        card,
                        StyleManager().getBusinessCardPagName(card, selectedStyleId),
                        styleId = selectedStyleId,
                        subtitleColor = subtitleColor,
                    )
                }
                val composition = RecordFinishViewModel.pagComposition
                // Picture-in-picture layers are inserted from index 0 upward before the
                // composition is shown.
                if (composition != null) addPipLayersToComposition(composition, 0)
                binding.pagView.composition = composition
                // The new preview is placed at the current playback time rather than at its start.
                syncPagProgress(currentPlaybackTime)
            } catch (e: CancellationException) {
                // Cancellation is rethrown, so a superseded rebuild never reaches the deferred
                // play below.
                throw e
            } catch (e: Exception) {
                LogUtil.e(TAG, "processPAG failed: ${e.message}")
            } finally {
                // Only the newest rebuild clears the flag. An older job finishing late leaves it
                // set for the job that replaced it.
                if (pagRebuildJob == coroutineContext[Job]) isPagRebuilding = false
            }
            // Runs after a normal finish or a logged failure, so a deferred play is kept even when
            // the rebuild fails.
            if (playAfterPagRebuild) {
                playAfterPagRebuild = false
                playWithCoverIntro()
            }
        }
        pagRebuildJob?.start()
    }

    /** 画中画片段按模板 PAG 加入合成，模板里的占位图换成用户选的图片或视频 */
    fun addPipLayersToComposition(composition: PAGComposition, baseIndex: Int) {
        var index = baseIndex
        clipsList.forEach { clip ->
            val templatePath = clip.pagInfo?.pagPath ?: return@forEach
            val media = clip.firstMedia() ?: return@forEach
            val mediaPath = media.url ?: return@forEach
            val pagFile = runCatching { PAGFile.Load(assets, templatePath) }.getOrNull() ?: return@forEach
            val durationUs = clip.durationMs * 1000L
            val image: PAGImage? = if (clip.isVideo()) {
                // The trimmed length is used, or the clip length when the trim is empty. A trim of
                // 2000..5000 plays 3000 ms starting at 2 s.
                val trimDurationMs = (media.trimEndMs - media.trimStartMs).takeIf { it > 0L } ?: clip.durationMs
                PAGMovie.MakeFromFile(mediaPath, media.trimStartMs * 1000L, trimDurationMs * 1000L, 1f, 0f)
            } else {
                PAGImage.FromPath(mediaPath)
            }
            // A template with no replaceable image, or media that fails to load, is skipped.
            if (image == null || pagFile.numImages() == 0) return@forEach
            pagFile.replaceImage(0, image)
            // Clip times are in milliseconds and PAG times in microseconds, hence the factor of
            // 1000.
            pagFile.startTime = clip.startTime * 1000L
            pagFile.duration = durationUs
            // Scales the template to the composition's width and height separately, so a template
            // of another shape is stretched to fit.
            pagFile.setMatrix(Matrix().apply {
                setScale(
                    composition.width().toFloat() / pagFile.width(),
                    composition.height().toFloat() / pagFile.height()
                )
            })
            composition.addLayerAt(pagFile, index)
            // index grows only for added clips, so the layers keep clipsList order without gaps.
            index++
        }
    }

    private fun onPipDesignResult(result: ActivityResult) {
        val data = result.data
        // Cancelled or empty results, or a missing template or media path, leave the clips
        // unchanged.
        if (result.resultCode != RESULT_OK || data == null) return
        val template = data.getSerializableExtra(EXTRA_PIP_TEMPLATE) as? PipTemplate ?: return
        val mediaPath = data.getStringExtra(EXTRA_PIP_MEDIA_PATH) ?: return
        val isVideo = data.getBooleanExtra(EXTRA_PIP_IS_VIDEO, false)
        val trimStartMs = data.getLongExtra(EXTRA_PIP_TRIM_START_MS, 0L)
        val trimEndMs = data.getLongExtra(EXTRA_PIP_TRIM_END_MS, 0L)
        val clip = ClipsInfo(
            startTime = pendingPipStartMs,
            endTime = pendingPipEndMs,
            type = ClipsInfo.TYPE_PIP,
            pagInfo = PagInfo(template.key, template.assetPath),
            medias = listOf(
                MediaInfo(
                    type = if (isVideo) MediaInfo.TYPE_VIDEO else MediaInfo.TYPE_IMAGE,
                    url = mediaPath,
                    trimStartMs = trimStartMs,
                    trimEndMs = trimEndMs
                )
            )
        )
        // The proposed end from the pending range is replaced by the value PipUpdateManager
        // resolves for this clip.
        clip.endTime = PipUpdateManager.resolveClipEndTime(clip, pendingPipStartMs, pendingPipEndMs)
        clipsList.add(clip)
        // The clip is persisted, then the preview is reset and rebuilt so the new layer appears,
        // and the panel is shown again.
        persistClips()
        resetPlayerAndPAG()
        pipManagerShowCount++
        updatePipManagerVisibility(true)
    }

    // ===================== 面板 =====================

    private fun setEditBarVisible(visible: Boolean) {
        binding.editLl.visibility = if (visible) View.VISIBLE else View.GONE
        binding.bottomLl.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun updateMusicManagerVisibility(visible: Boolean) {
        // Opening a panel hides the edit and bottom bars. Closing here does not show them again;
        // the hide functions do that.
        if (visible) setEditBarVisible(false)
        // setContent replaces the panel's content on every call with content built for the new
        // visibility.
        binding.musicManagerComposeView.setContent { MusicManagerVisibilityContent(visible, this)() }
    }

    fun updatePipManagerVisibility(visible: Boolean) {
        if (visible) setEditBarVisible(false)
        binding.pipManagerComposeView.setContent { PipManagerVisibilityContent(visible, this)() }
    }

    fun updateSubtitleManagerVisibility(visible: Boolean) {
        if (visible) setEditBarVisible(false)
        binding.subtitleManagerComposeView.setContent { RecordFinishSubtitleVisibility(visible, this) }
    }

    fun hideMusicManager() {
        updateMusicManagerVisibility(false)
        setEditBarVisible(true)
    }

    fun hidePipManager() {
        updatePipManagerVisibility(false)
        setEditBarVisible(true)
    }

    fun hideSubtitleManager() {
        updateSubtitleManagerVisibility(false)
        setEditBarVisible(true)
    }

    private fun showTitleEditor() {
        // limit 2 splits only at the first separator, so 'A   B   C' fills the fields with 'A' and
        // 'B   C'.
        val parts = title.split("   ", limit = 2)
        binding.layoutEditTitle.titleEt.setText(parts.getOrElse(0) { "" })
        binding.layoutEditTitle.titleEt2.setText(parts.getOrElse(1) { "" })
        binding.layoutEditTitle.toggleShowTitle.isChecked = isTitleShow
        binding.layoutEditTitle.root.visibility = View.VISIBLE
    }

    private fun confirmTitleEdit() {
        val mainTitle = binding.layoutEditTitle.titleEt.text.toString().trim()
        val subTitle = binding.layoutEditTitle.titleEt2.text.toString().trim()
        isTitleShow = binding.layoutEditTitle.toggleShowTitle.isChecked
        // An empty subtitle leaves just the main title, so the three-space separator appears only
        // between two parts.
        title = if (subTitle.isEmpty()) mainTitle else "$mainTitle   $subTitle"
        binding.tvTitle.text = title
        binding.layoutEditTitle.root.visibility = View.GONE
        // The title is saved in the background while the preview is reset and rebuilt with it.
        lifecycleScope.launch { saveShowTitle(mainTitle, subTitle) }
        resetPlayerAndPAG()
    }

    // ===================== 删除 / 重拍 =====================

    private fun showDeleteDialog() {
        // The left button deletes and the right one cancels.
        CommonDialog.Builder(this)
            .setTitle("请确认是否删除")
            .setLeftButtonText("删除").setRightButtonText("取消")
            .setLeftButtonTextColor(ContextCompat.getColor(this, R.color.color_7514ff))
            .setRightButtonTextColor(ContextCompat.getColor(this, R.color.gray_888DA1))
            .setOnLeftButtonClickListener { _, _ -> onDeleteScriptClick() }
            .setOnRightButtonClickListener { _, _ -> }
            .create()
            .show()
    }

    /** 可以拍摄时回到录制页重新拍这个脚本 */
    fun handleCanShootSuccess() {
        // Nothing happens without a script bean. Otherwise the bean goes to RecordActivity as JSON
        // and this screen closes.
        val bean = scriptBean ?: return
        startActivity(Intent(this, RecordActivity::class.java).putExtra("scriptBean", Gson().toJson(bean)))
        finish()
    }

    fun handleVideoAutoProcessResult(result: VideoAutoProcessResult) {
        // Each result maps to one reaction. An already-saved video gets no toast, and upload-only
        // results do nothing.
        when (result) {
            is VideoAutoProcessResult.PermissionRequired -> VideoGalleryManager.showPermissionSettingsDialog(this)
            is VideoAutoProcessResult.InsufficientStorage -> toast("您的内存空间不足，保存失败")
            is VideoAutoProcessResult.SaveFailed -> toast("保存失败：${result.message}")
            is VideoAutoProcessResult.Saved -> if (!result.alreadySaved) toast("视频已保存至相册")
            is VideoAutoProcessResult.UploadOnly -> Unit
        }
    }

    // ===================== 保存到相册 =====================

    private fun saveToAlbum() {
        // Saving is offered only after composition. The watermark setting decides between a direct
        // save and a watermark-only compose first.
        if (!isComposeFinished) {
            toast("请先完成合成")
            return
        }
        binding.progressLl.visibility = View.VISIBLE
        lastProgress = 0
        binding.progressView.setProgress(0)
        if (!recordViewModel.composeWithWatermark) {
            lifecycleScope.launch(Dispatchers.Main, block = SaveToGalleryAction(this, outputPath))
            return
        }
        // The watermarked copy goes to a cache file named with the current time in milliseconds.
        val watermarked = File(cacheDir, "watermark_${System.currentTimeMillis()}.mp4").absolutePath
        // Each callback is relaunched in lifecycleScope: progress and errors run on Main, and
        // success runs on IO.
        recordViewModel.composeWatermarkOnly(outputPath, watermarked, object : NewDealPagUtil.ComposeCallback {
            override fun onStart(totalDurationUs: Long, width: Int, height: Int, fps: Int) {}

            override fun onProgress(percent: Int, ptsUs: Long) {
                lifecycleScope.launch(Dispatchers.Main, block = ComposeProgressAction(percent, this@RecordFinishActivity))
            }

            override fun onSuccess(outputPath: String) {
                lifecycleScope.launch(Dispatchers.IO, block = ComposeSuccessAction(this@RecordFinishActivity, outputPath))
            }

            override fun onError(message: String, throwable: Throwable?) {
                lifecycleScope.launch(Dispatchers.Main, block = ComposeErrorAction(this@RecordFinishActivity, message))
            }
        })
    }

    // ===================== 一键合成（Coze） =====================

    private fun startCozeCompose() {
        // Preview playback and any cover intro stop before the progress panel and the wait timer
        // start.
        player?.pause()
        cancelCoverIntro("compose_start")
        binding.progressLl.visibility = View.VISIBLE
        lastProgress = 0
        binding.progressView.setProgress(0)
        startCozeProgressTimer()
        // Only non-deleted subtitles are sent to Coze, together with the style id and the card
        // duration.
        val subtitles = list.orEmpty().filter { !it.isDeleted }
        subtitleTimelineDiagnostics?.logSubtitles("COZE_REQUEST_SUBTITLES", subtitles)
        lifecycleScope.launch {
            recordViewModel.uploadCozeTask(
                COZE_WORKFLOW_ID,
                subtitles,
                selectedStyleId,
                personalCard?.videoShowWithinSec ?: 0L
            )
        }
    }

    private fun startCozeProgressTimer() {
        cozeProgressJob?.cancel()
        cozeProgressJob = lifecycleScope.launch {
            // Adds one step a second and stops itself at 10, so the bar reaches 10 after about ten
            // seconds unless another phase takes over.
            while (isActive && lastProgress < COZE_WAIT_PROGRESS_MAX) {
                delay(1_000L)
                lastProgress++
                binding.progressView.setProgress(lastProgress)
            }
        }
    }

    fun stopCozeProgressTimer() {
        cozeProgressJob?.cancel()
        cozeProgressJob = null
    }

    fun handleUploadCozeSuccess(state: UiState.Success<ResultBean<JobTaskReturnBean>>) {
        val executeId = state.data.data?.execute_id
        // A missing execute id is treated as a failed submission, shown with the server message.
        if (executeId.isNullOrEmpty()) {
            dealCozeFail(state.data.msg)
            return
        }
        checkJob?.cancel()
        // Polls every 2 s until cancelled, with the first check 2 s after submission. Any previous
        // loop is cancelled first, so only one runs.
        checkJob = lifecycleScope.launch {
            while (isActive) {
                delay(COZE_POLL_INTERVAL_MS)
                recordViewModel.checkCozeTask(COZE_WORKFLOW_ID, executeId)
            }
        }
    }

    suspend fun handleCozeTaskSuccess(state: UiState.Success<ResultBean<CozeJobReturnBean>>) {
        // Null data returns without stopping the loop, so polling continues.
        val data = state.data.data ?: return
        when (data.execute_status) {
            "Success" -> processCozeTaskSuccess(state)
            // 仍在执行：继续轮询
            "Running" -> Unit
            else -> {
                // Any status other than Success or Running stops polling before the failure task
                // runs.
                checkJob?.cancel()
                NonSuccessStatusTask(data, this).run()
            }
        }
    }

    internal suspend fun CoroutineScope.composeCozeFinalVideo(
        outputFile: String,
        pagComposition: PAGComposition,
        originalLogs: List<SubtitleInfo>?,
        finalSubtitleLogs: List<SubtitleInfo>,
        finalEffectLogs: List<SubtitleInfo>,
        videoEffectPip: VideoEffectRenderPlan?,
        data: CozeJobReturnBean
    ) {
        // Null subtitle logs become an empty list, and a null effect plan becomes an empty
        // VideoEffectRenderPlan, before the final compose.
        composeFinishedRecording(
            this@RecordFinishActivity,
            outputFile,
            pagComposition,
            originalLogs.orEmpty(),
            finalSubtitleLogs,
            finalEffectLogs,
            videoEffectPip ?: VideoEffectRenderPlan(),
            data
        )
    }

    fun dealFaceTrackResult(progress: Int) {
        FaceTrackProgressListener(this).invoke(progress)
    }

    fun dealCozeFail(message: String? = null) {
        LogUtil.e(TAG, "coze compose failed: $message")
        // Stops polling and both progress timers, then hides the panel and resets progress before
        // telling the user, with the server message when there is one.
        checkJob?.cancel()
        stopCozeProgressTimer()
        stopComposeProgressTimer()
        binding.progressLl.visibility = View.GONE
        lastProgress = 0
        toast(if (message.isNullOrEmpty()) "合成失败，请重试" else "合成失败：$message")
    }

    fun onComposeStart(totalDurationUs: Long) {
        // Compose callbacks are re-posted onto Main through the lifecycle scope before they touch
        // views.
        lifecycleScope.launch(Dispatchers.Main, block = CozeStartAction(this, totalDurationUs))
    }

    fun onComposeProgress(percent: Int) {
        lifecycleScope.launch(Dispatchers.Main, block = CozeProgressAction(this, percent))
    }

    fun onComposeError(message: String) {
        lifecycleScope.launch(Dispatchers.Main, block = CozeComposeErrorAction(message, this))
    }

    fun startComposeProgressTimer(totalDurationUs: Long) {
        // The Coze wait timer is stopped so two timers never move the bar. The estimated phase
        // starts from wherever that timer left lastProgress.
        stopCozeProgressTimer()
        composePhaseStartProgress = lastProgress
        composeEstimatedDurationMs = ComposeProgressEstimator.estimateComposeDurationMs(totalDurationUs)
        composeProgressJob?.cancel()
        // uptimeMillis is monotonic, so wall-clock changes cannot disturb the elapsed time the
        // timer measures.
        val timerStartMs = SystemClock.uptimeMillis()
        composeProgressJob = lifecycleScope.launch { runComposeProgressTimer(this@RecordFinishActivity, timerStartMs) }
    }

    fun stopComposeProgressTimer() {
        composeProgressJob?.cancel()
        composeProgressJob = null
    }

    fun updateComposeProgressFromCallback(percent: Int) {
        // Maps the reported percent into this phase's range, starting at
        // composePhaseStartProgress.
        val progress = ComposeProgressEstimator.fromReportedPercent(composePhaseStartProgress, percent)
        // Progress only rises: if the timer already reached 40 and a callback maps to 35, the bar
        // stays at 40.
        if (progress > lastProgress) {
            lastProgress = progress
            binding.progressView.setProgress(progress)
        }
    }
}

/** Coze 返回的特效：落在字幕 PAG 里的与画进视频画面的（普通特效、人脸跟随）分开 */
internal data class CozeEffectSplit(
    val subtitleEffects: MutableList<SubtitleInfo>,
    val videoEffects: List<SubtitleInfo>
)

/** doCompose 没能启动时按合成失败处理 */
internal fun handleComposeFailure(returnBean: CozeJobReturnBean, activity: RecordFinishActivity) {
    /**
     * Logs the execute id and then runs the regular Coze failure path.
     */
    LogUtil.e("RecordFinishActivity", "compose failed for execute_id=${returnBean.execute_id}")
    activity.dealCozeFail()
}
