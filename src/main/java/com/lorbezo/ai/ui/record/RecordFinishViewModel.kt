/*
 * Drives the screen shown after a recording: it reports the shoot and its checks to the server
 * through RecordRepository, keeps local script rows through LocalScriptDao, and builds PAG overlay
 * compositions for subtitles, effects, titles, a business card and a watermark. Network calls
 * publish their outcome into the StateFlows held here, which the repository receives as arguments
 * and the UI observes. Subtitle preparation runs in two stages. First, createLocalComposition
 * picks PAG templates, adds the title entry and may save a LocalScriptBean. Then dealSubtitle
 * turns the resulting lists into a PAGComposition stored in the companion's pagComposition.
 * initDao must run before any method that touches scriptDao, because that field is lateinit.
 */
package com.lorbezo.ai.ui.record

import android.app.Application
import android.content.Context
import android.graphics.Matrix
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.lorbezo.ai.bean.CheckRecordResult
import com.lorbezo.ai.bean.CozeInputData
import com.lorbezo.ai.bean.CozeJobReturnBean
import com.lorbezo.ai.bean.IDBean
import com.lorbezo.ai.bean.JobIdBean
import com.lorbezo.ai.bean.JobTaskReturnBean
import com.lorbezo.ai.bean.LocalScriptBean
import com.lorbezo.ai.bean.PersonalCard
import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.bean.SubtitleInfo
import com.lorbezo.ai.bean.UploadSubtitleInfo
import com.lorbezo.ai.dao.LocalScriptDao
import com.lorbezo.ai.network.UiState
import com.lorbezo.ai.util.LogUtil
import com.lorbezo.ai.util.MMKVUtils
import com.lorbezo.ai.util.VideoAutoProcessManager
import com.lorbezo.ai.util.VideoAutoProcessResult
import com.lorbezo.ai.util.VideoAutoSaveSettings
import com.lorbezo.ai.util.VideoUtil
import com.lorbezo.ai.util.pag.NewDealPagUtil
import com.lorbezo.ai.util.pag.PagUtil
import com.lorbezo.ai.util.pag.style.StyleManager
import com.lorbezo.ai.util.upload.UploadTaskType
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.libpag.PAGComposition
import org.libpag.PAGFile
import org.libpag.PAGFont

class RecordFinishViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "RecordFinishViewModel"
        /** 未自定义时默认标题展示时长 8 秒（毫秒） */
        const val TITLE_DEFAULT_DURATION_MS: Long = 8_000L
        /**
         * Asset path of the watermark template that addWatermarkLayer loads.
         */
        private const val WATERMARK_PAG_PATH = "AiWatermark.pag"
        /**
         * Shared across all instances through the companion. dealSubtitle stores its finished
         * composition here so other code can read it after the call, and each new call replaces
         * the previous value.
         */
        var pagComposition: PAGComposition? = null
    }

    /**
     * Set on the first processRecordedVideo call and never cleared, so a ViewModel instance
     * processes at most one recorded video.
     */
    private var hasStartedRecordedVideoProcessing = false

    /**
     * lateinit: initDao must assign it before the DAO helpers run, or before
     * createLocalComposition runs with isEffect false; otherwise Kotlin throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var scriptDao: LocalScriptDao

    private val recordRepository = RecordRepository()

    /**
     * Template paths kept across calls. createLocalComposition fills each one at random only when
     * it is null or empty, so later calls on the same instance reuse the same choice unless the
     * caller changes it.
     */
    var setTitlePagName: String? = ""
    var subPagName: String? = ""

    /**
     * Each flow starts at UiState.Loading and is handed to a RecordRepository call, which receives
     * it as the place to publish that request's outcome.
     */
    val productUploadFlow: MutableStateFlow<UiState<ResultBean<IDBean>>> = MutableStateFlow(UiState.Loading)
    val submitCozeTask: MutableStateFlow<UiState<ResultBean<JobTaskReturnBean>>> =
        MutableStateFlow(UiState.Loading)
    val checkCozeTask: MutableStateFlow<UiState<ResultBean<CozeJobReturnBean>>> =
        MutableStateFlow(UiState.Loading)
    val removeFlow: MutableStateFlow<UiState<ResultBean<Unit>>> = MutableStateFlow(UiState.Loading)
    /**
     * Kept private and exposed through getCheckCanShootFlow.
     */
    private val checkCanShootFlow: MutableStateFlow<UiState<ResultBean<CheckRecordResult>>> = MutableStateFlow(UiState.Loading)
    val updateShowTitleFlow: MutableStateFlow<UiState<ResultBean<Unit>>> = MutableStateFlow(UiState.Loading)
    /**
     * Moves from Idle to Processing(needSave) in processRecordedVideo, then to Completed(result)
     * when the work ends, and back to Idle through consumeRecordedVideoProcessResult.
     */
    private val _recordedVideoProcessState =
        MutableStateFlow<RecordedVideoAutoProcessState>(RecordedVideoAutoProcessState.Idle)
    val recordedVideoProcessState: MutableStateFlow<RecordedVideoAutoProcessState> = _recordedVideoProcessState

    /**
     * Each entry names a file under the assets fonts directory; registerPagFont registers them all
     * with PAGFont in this order.
     */
    val fontList = listOf(
        "AaHouDiHei.ttf",
        "Black_AlibabaPuHuiTi_2_115_Black.ttf",
        "Source_Han_Sans_CN.ttf",
        "Douyin_Sans.otf",
        "H_Alibaba_PuHuiTi_Heavy.ttf",
        "Hellofont_FangHuaTi.ttf",
        "Kingnam_Bobo.otf",
        "KingnamypeYuanmoSC_Regular.ttf",
        "Light_AlibabaPuHuiTi_3_45_Light.otf",
        "LogoSC_LongZhuTi_ZHS.ttf",
        "LogoSC_Unbounded_Sans.ttf",
        "MaoKenWangXingYuan.ttf",
        "sarasa_mono_sc_extralight.ttf",
        "SC_SarasaMonoSC_Bold.ttf",
        "Smiley_Sans.ttf",
        "SuCaiJiShi_SheHuiTi.ttf",
        "TBMCYXT.otf",
        "YouSheBiaoTiHei.ttf",
        "YouSheBiaoTiYuan.ttf",
        "YSZYBBT.TTF",
        "zihunbiantaoti.TTF",
        "Heavy_SourceHanSerifSC_Heavy.otf",
        "jiangxizhuokai.ttf",
        "siyinsong.ttf",
        "USMCCyuanjiantecu.otf",
        "Bold_SourceHanSerifSC_Bold.otf",
        "YozaiFont.ttf",
        "ZhanKuKuaiLeTi2016XiuDingBan.ttf",
        "ZhiMangXing_Regular.ttf",
        "MaokenAssortedSans.ttf",
        "TsangerYuMo.ttf",
        "ZTYueDongHei.ttf",
        "SourceHanSansSCHeavy.otf",
        "ZTZiYouTi.ttf",
        "LXGWZhenKaiGB_Regular.ttf",
        "Kingnammm_Maiyuan_II-Regular.ttf",
        "XCDUANZHUANGSONGTI.ttf",
        "寒蝉活宋体_ChillHuoSong_F-Bold.ttc",
        "月星楷_MoonStarsKai-Bold.ttf",
        "思源宋体Heavy_SourceHanSerifCN-Heavy.ttc",
        "思源黑体Bold_SourceHanSansCN-Bold.otf",
        "思源黑体Heavy_SourceHanSansCN-Heavy.otf",
        "思源黑体Light_SourceHanSansCN-Light.otf"
    )
    var composeWithWatermark = false

    /**
     * Wraps id and shootStatus in an IDBean and lets the repository report it, with the result
     * going into productUploadFlow.
     */
    suspend fun recordReport(id: Int, shootStatus: Int, logId: Int = 0) {
        val iDBean = IDBean(id, shootStatus)
        recordRepository.uploadRecordProduct(iDBean, logId, productUploadFlow)
    }

    fun processRecordedVideo(
        sourcePath: String,
        businessKey: String,
        logId: Int
    ) {
        // This guard turns repeat calls into no-ops, even after the first run has finished.
        if (hasStartedRecordedVideoProcessing) {
            return
        }
        hasStartedRecordedVideoProcessing = true
        // The save-to-gallery setting is read once here, so the Processing state and the
        // background work agree even if the setting changes mid-run.
        val needSave = VideoAutoSaveSettings.isRecordedVideoEnabled()
        _recordedVideoProcessState.value = RecordedVideoAutoProcessState.Processing(needSave)
        viewModelScope.launch(Dispatchers.IO) {
            // The user id is read from MMKV on each call rather than cached.
            val userId = MMKVUtils.getInt("user_id")
            val result = try {
                VideoAutoProcessManager.process(
                    context = getApplication(),
                    type = UploadTaskType.RECORDED_VIDEO,
                    sourcePath = sourcePath,
                    businessKey = businessKey,
                    userId = userId,
                    logId = logId,
                    saveToGallery = needSave,
                )
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation still ends the job; without this, the
                // Throwable branch would turn a cancel into a SaveFailed result and publish
                // Completed.
                throw e
            } catch (e: Throwable) {
                LogUtil.e(TAG, "处理录制视频失败: ${e.message}", e)
                // Any other failure becomes a SaveFailed result carrying the message, so observers
                // still receive Completed instead of the coroutine dying silently.
                VideoAutoProcessResult.SaveFailed(e.message ?: "未知错误")
            }
            _recordedVideoProcessState.value = RecordedVideoAutoProcessState.Completed(result)
        }
    }

    suspend fun processComposedVideo(
        sourcePath: String,
        businessKey: String,
        logId: Int,
        onGalleryProgress: (copied: Long, total: Long) -> Unit
    ): VideoAutoProcessResult {
        // Unlike processRecordedVideo, this runs in the caller's coroutine with no once-only guard
        // and no catch, so failures reach the caller. Gallery saving follows the composed-video
        // setting, and copy progress goes to onGalleryProgress.
        val userId = MMKVUtils.getInt("user_id")
        return VideoAutoProcessManager.process(
            context = getApplication(),
            type = UploadTaskType.COMPOSED_VIDEO,
            sourcePath = sourcePath,
            businessKey = businessKey,
            userId = userId,
            logId = logId,
            saveToGallery = VideoAutoSaveSettings.isComposedVideoEnabled(),
            onGalleryProgress = onGalleryProgress
        )
    }

    fun consumeRecordedVideoProcessResult() {
        // Only a Completed state is cleared, so a call while Processing or Idle leaves the state
        // alone; calling it after a result is handled stops that result from being seen again.
        if (_recordedVideoProcessState.value is RecordedVideoAutoProcessState.Completed) {
            _recordedVideoProcessState.value = RecordedVideoAutoProcessState.Idle
        }
    }

    fun updateDatabaseMusicName(scriptId: Int, musicName: String) {
        viewModelScope.launch {
            // Rows are keyed by the user id as text plus scriptId, matching how
            // createLocalComposition stores userId.
            val userId = MMKVUtils.getInt("user_id").toString()
            scriptDao.updateMusicName(userId, scriptId, musicName)
        }
    }

    fun updateDatabaseClips(scriptId: Int, clipsText: String) {
        viewModelScope.launch {
            val userId = MMKVUtils.getInt("user_id").toString()
            scriptDao.updateClipsText(userId, scriptId, clipsText)
        }
    }

    suspend fun checkRecord(id: Int) {
        val iDBean = IDBean(id)
        // The outcome goes into the private checkCanShootFlow.
        recordRepository.checkCanShoot(iDBean, checkCanShootFlow)
    }
    fun registerPagFont(context: Context){
        fontList.forEach{
            // Paths are relative to assets, e.g. "fonts/Smiley_Sans.ttf".
            PAGFont.RegisterFont(context.assets, "fonts/$it")
        }
    }
    suspend fun uploadCozeTask(workFlowId: String, inputData: List<SubtitleInfo>, styleId: Int, cardDisplayTime: Long) {
        // Only text, start_time and end_time of each subtitle are sent; other SubtitleInfo fields
        // are dropped.
        val uploadSubtitleInfoList = ArrayList<UploadSubtitleInfo>()
        inputData.forEach {
            uploadSubtitleInfoList.add(
                UploadSubtitleInfo(
                    text = it.text,
                    start_time = it.start_time,
                    end_time = it.end_time
                )
            )
        }
        val cozeInputData = CozeInputData(
            subtitles = uploadSubtitleInfoList,
            style_id = styleId,
            card_display_time = cardDisplayTime
        )
        // A submit request carries inputData and a null executeId. checkCozeTask sends the
        // reverse: an executeId and no inputData.
        val jobTaskRequestBean = JobIdBean(
            workflowId = workFlowId,
            executeId = null,
            inputData = cozeInputData
        )
        recordRepository.uploadCozeTask(jobTaskRequestBean, submitCozeTask)
    }

    suspend fun checkCozeTask(workFlowId: String, executeId: String) {
        val jobTaskRequestBean = JobIdBean(
            workflowId = workFlowId,
            executeId = executeId,
            inputData = null
        )
        recordRepository.checkCozeTask(jobTaskRequestBean, checkCozeTask)
    }

    fun markCoverSet(userId: String, scriptId: Int) {
        viewModelScope.launch {
            // The third argument 1 is stored as the hasCover value, the same encoding
            // createLocalComposition uses for a true hasCover.
            scriptDao.updateHasCover(userId, scriptId, 1)
        }
    }

    fun deleteLocalScript(userId: String, scriptId: Int) {
        viewModelScope.launch {
            scriptDao.deleteByUserAndScript(userId, scriptId)
        }
    }

    /**
     * 删除
     */
    suspend fun deleteScript(logId: Int) {
        // Sends an IDBean built from fixed values and logId; the outcome goes into removeFlow.
        val uploadBean = IDBean(0, 2, logId)
        recordRepository.removeRecordUpload(uploadBean, removeFlow)
    }

    /**
     * 更改是否显示标题
     */
    suspend fun updateShowTitle(
        logId: Int, title: String, subTitle: String, showTitle: String
    ) {
        val updateShowTitleRequest = UpdateShowTitleRequest(
            logId = logId,
            title = title,
            subTitle = subTitle,
            showTitle = showTitle
        )
        recordRepository.updateShowTitle(updateShowTitleRequest, updateShowTitleFlow)
    }

    fun dealSubtitle(
        context: Context,
        subtitleList: MutableList<SubtitleInfo>? = null,
        effectsList: MutableList<SubtitleInfo>? = null,
        outputPath: String, card: PersonalCard?,
        businessCardPagName: String? = "",
        styleId: Int = 0,
        subtitleColor: Int? = null,
    ) {
        // The composition matches the video's display size, falling back to 1080x1920 when the
        // size can't be read.
        val videoSize = VideoUtil.getVideoDisplaySize(outputPath)
        var width = 1080
        var height = 1920
        videoSize?.let {
            width = it.first
            height = it.second
        }
        val composition = PAGComposition.Make(width, height)
        // With a style selected, subtitle pag_name values are rewritten in place on the caller's
        // objects from a bare name to an asset path, e.g. "pop" becomes "effects/pop.pag".
        if (!subtitleList.isNullOrEmpty() && styleId > 0){
            for (subtitle in subtitleList) {
                subtitle.pag_name = "effects/${subtitle.pag_name}.pag"
            }
        }
        LogUtil.d(TAG, "subtitleList:$subtitleList")
        val titleSubtitleList = ArrayList<SubtitleInfo>()
        val combinedSubtitleList = ArrayList<SubtitleInfo>()
        val combinedEffectsList = ArrayList<SubtitleInfo>()
        // Entries with pag_type -1 are titles, which is how createLocalComposition marks its title
        // entries. They are pulled out of both lists so they can be built after the card.
        subtitleList.orEmpty().forEach {
            if (it.pag_type == -1) {
                titleSubtitleList.add(it)
            } else {
                combinedSubtitleList.add(it)
            }
        }
        if (!effectsList.isNullOrEmpty()) {
            effectsList.forEach {
                // Effect names are always turned into asset paths, whatever styleId is, and again
                // this happens in place on the caller's objects.
                it.pag_name = "effects/${it.pag_name}.pag"
                if (it.pag_type == -1) {
                    titleSubtitleList.add(it)
                } else {
                    combinedEffectsList.add(it)
                }
            }
        }
        // Only the subtitle layers get subtitleColor; effects and titles are built without it.
        PagUtil.buildPagComposition(context, combinedSubtitleList, composition, subtitleColor)
        PagUtil.buildPagComposition(context, combinedEffectsList, composition)

        // The card is added only when it exists, its video switch is 1 and it has a name.
        if (card != null &&
            card.videoShowSwitch == 1 &&
            !card.name.isNullOrEmpty()) {
            addCardPag(context, composition, card, businessCardPagName)
        }

        PagUtil.buildPagComposition(context, titleSubtitleList, composition)

        pagComposition = composition
    }

    private fun addCardPag(
        context: Context,
        pagComposition: PAGComposition,
        card: PersonalCard,
        businessCardPagName: String? = ""
    ) {
        // A named card template is loaded from the effects folder; otherwise the default
        // businessCard.pag is used. A null load skips the card entirely.
        val pagFile = PAGFile.Load(
            context.assets,
            if (businessCardPagName.orEmpty().isNotEmpty()) {
                "effects/${businessCardPagName}.pag"
            } else {
                "businessCard.pag"
            }
        )
        if(pagFile != null) {
            // 添加名片
            LogUtil.d(TAG, "PersonCardDuration:${card.videoShowWithinSec}")
            pagFile.startTime = 0
            // Seconds become microseconds: a 3-second card gets 3,000,000, and a null duration
            // gives 0.
            pagFile.duration = (card.videoShowWithinSec ?: 0L) * 1000000L
            pagFile.timeStretchMode = 0
            // Text slot 0 takes the name and slot 1 the position; a slot missing from the template
            // is skipped.
            val nameTextData = pagFile.getTextData(0)
            if (nameTextData != null) {
                nameTextData.text = card.name.orEmpty()
                pagFile.replaceText(0, nameTextData)
            }
            val positionTextData = pagFile.getTextData(1)
            if (positionTextData != null) {
                positionTextData.text = card.position.orEmpty()
                pagFile.replaceText(1, positionTextData)
            }
            if (!card.honors.isNullOrEmpty()) {
                card.honors?.forEachIndexed { index, s ->
                    val honorTextData = pagFile.getTextData(index + 2)
                    if (honorTextData != null) {
                        honorTextData.text = s.orEmpty()
                        pagFile.replaceText(index + 2, honorTextData)
                    }
                }
            }

            // 缩放PAGFile
            val scaleX = pagComposition.height().toFloat() / pagFile.height()
            val scaleY = pagComposition.width().toFloat() / pagFile.width()

            val matrix = Matrix().apply {
                setScale(scaleY, scaleX)
            }
            pagFile.setMatrix(matrix)

            // 加入合集
            pagComposition.addLayerAt(pagFile, 0)
        }
    }
    fun createOutputFile(context: Context, scriptId: Int): String {
        // Output goes to record_dir under the app's internal files, which is created if absent.
        val outputDir = File(context.filesDir.absolutePath + "/record_dir/")
        if (!outputDir.exists()) {
            outputDir.mkdirs()
        }
        val userId = MMKVUtils.getInt("user_id")
        // For example, user 42 and script 7 give DO_42_7.mp4. The same pair always maps to the
        // same path, so a new recording replaces the old file.
        val outputFileName = "DO_${userId}_$scriptId.mp4"
        return File(outputDir, outputFileName).absolutePath
    }

    /**
     * 生成标题、字幕与特效列表；isEffect 为 false 时写入本地脚本记录
     */
    suspend fun createLocalComposition(
        subtitleList: List<SubtitleInfo>? = null,
        effectsList: List<SubtitleInfo>? = null,
        title: String,
        outputPath: String,
        scriptId: Int,
        logId: Int = 0,
        isEffect: Boolean? = false,
        showTitle: Boolean = true,
        showPersonCard: Boolean = false,
        personalCardDuration: Long = 0L,
        useStyle: Boolean = false,
        styleId: Int,
        musicName: String? = null,
        isComposition: Boolean = false,
        subtitleColor: Int? = null,
        hasCover: Boolean = false,
        clipsText: String? = null,
        titleDurationMs: Long? = null
    ): HashMap<String, MutableList<SubtitleInfo>>{
        // The returned map has the keys "subtitle" and "effect".
        val subtitles = HashMap<String, MutableList<SubtitleInfo>>(2)
        // These copies hold the same SubtitleInfo objects as the inputs, so the pag_name changes
        // below also show in subtitleList and in the JSON saved from it.
        val faceSubtitleList = subtitleList.orEmpty().toMutableList()
        val faceEffectsList = effectsList.orEmpty().toMutableList()

        // 标题展示毫秒：未传时走 TITLE_DEFAULT；不得超过视频时长
        val videoDurationMs = VideoUtil.getVideoDuration(outputPath) ?: 0L
        // With no custom duration, a 5,000 ms video gives 5,000 and a 20,000 ms video gives 8,000.
        // An unreadable duration counts as 0, so the title gets 0.
        val titleEndWarp = (titleDurationMs ?: TITLE_DEFAULT_DURATION_MS)
            .coerceIn(0L, videoDurationMs)

        // 使用默认样式
        if (!useStyle) {
            LogUtil.i(TAG, "setTitlePagName--->$setTitlePagName")
            // 头部字幕
            // 如果未初始化或者置空，随机选一个
            if (setTitlePagName.isNullOrEmpty()) {
                // nextInt(7) yields 0 to 6; 0 maps to "titles/title.pag" and 3 to
                // "titles/title3.pag". Subtitles below work the same way with 13 choices.
                val random = Random.nextInt(7)
                setTitlePagName = "titles/title${if (random == 0) "" else "$random"}.pag"
            }
            if (subPagName.isNullOrEmpty()) {
                val random = Random.nextInt(13)
                subPagName = "subtitles/subtitle${if (random == 0) "" else "$random"}.pag"
            }
            // Only subtitles without a template get the shared subPagName; ones already named keep
            // theirs.
            faceSubtitleList.forEach { subtitle ->
                if (subtitle.pag_name.isNullOrEmpty()) {
                    subtitle.pag_name = subPagName
                }
            }
            
            // A null isEffect skips saving just like true does; only an explicit false writes the
            // row.
            if (isEffect == false) {
                val userIdStr = MMKVUtils.getInt("user_id").toString()
                // The saved JSON comes from the input list, so it has no title entry but does
                // include the pag_name values assigned above.
                val subtitleJson = Gson().toJson(subtitleList)
                val localScriptBean = LocalScriptBean(
                    null,
                    localUrl = outputPath,
                    userId = userIdStr,
                    scriptId = scriptId,
                    titlePagPath = setTitlePagName,
                    contentPagPath = subPagName,
                    contentText = subtitleJson,
                    clipsText = clipsText,
                    titleText = title,
                    styleId = styleId,
                    musicName = musicName,
                    subtitleColor = subtitleColor,
                    hasCover = if (hasCover) 1 else 0,
                    logId = logId,
                    createTime = System.currentTimeMillis()
                )
                LogUtil.i(TAG, "localScriptBean--->$localScriptBean")
                val insertIndex = scriptDao.insert(localScriptBean)
                LogUtil.i(TAG, "dealSubtitle--->insertIndex--->$insertIndex")
            }
            
            if (showTitle) {
                val defaultTitleSubtitle = PagUtil.toSubtitleInfo(
                    title,
                    title,
                    titleEndWarp, setTitlePagName
                ).apply {
                    // pag_type -1 marks this entry as a title so dealSubtitle separates it out,
                    // and inserting at index 0 keeps the title first.
                    pag_type = -1
                }
                faceSubtitleList.add(0, defaultTitleSubtitle)
            }

            subtitles["subtitle"] = faceSubtitleList
            subtitles["effect"] = faceEffectsList
            return subtitles
        }

        // 使用新样式系统
        val styleProcessedSubtitles = StyleManager().processSubtitles(
            subtitleList = subtitleList.orEmpty(),
            styleId = styleId,
            showPersonalCard = showPersonCard,
            personalCardDuration = personalCardDuration
        ).toMutableList()

        faceSubtitleList.clear()
        faceSubtitleList.addAll(styleProcessedSubtitles)
        
        // For a composition, the title goes at the head of the effect list and every effect is
        // flagged isStyle. Otherwise, the title heads the subtitle list.
        if (isComposition) {
            for (effect in faceEffectsList) {
                effect.isStyle = true
            }
            if (showTitle) {
                val styleProcessedTitle = StyleManager().processTitleSubtitle(
                    titleSubtitle = createTitleSubtitleInfo(title, outputPath, titleEndWarp),
                    styleId = styleId
                )
                faceEffectsList.add(0, styleProcessedTitle)
            }
        } else {
            if (showTitle) {
                val styleProcessedTitle = StyleManager().processTitleSubtitle(
                    titleSubtitle = createTitleSubtitleInfo(title, outputPath, titleEndWarp),
                    styleId = styleId
                )
                faceSubtitleList.add(0, styleProcessedTitle)
            }
        }
        
        // Saves the same row as the default path, but setTitlePagName and subPagName are stored as
        // they stand, because this path doesn't fill them.
        if (isEffect == false) {
            val userIdStr = MMKVUtils.getInt("user_id").toString()
            val subtitleJson = Gson().toJson(subtitleList)
            val localScriptBean = LocalScriptBean(
                null,
                localUrl = outputPath,
                userId = userIdStr,
                scriptId = scriptId,
                titlePagPath = setTitlePagName,
                contentPagPath = subPagName,
                contentText = subtitleJson,
                clipsText = clipsText,
                titleText = title,
                styleId = styleId,
                musicName = musicName,
                subtitleColor = subtitleColor,
                hasCover = if (hasCover) 1 else 0,
                logId = logId,
                createTime = System.currentTimeMillis()
            )
            LogUtil.i(TAG, "localScriptBean--->$localScriptBean")
            val insertIndex = scriptDao.insert(localScriptBean)
            LogUtil.i(TAG, "dealSubtitle--->insertIndex--->$insertIndex")
        }
        
        subtitles["subtitle"] = faceSubtitleList
        subtitles["effect"] = faceEffectsList
        return subtitles
    }

    fun createTitleSubtitleInfo(title: String, outputPath: String, titleEndMs: Long): SubtitleInfo {
        // Looks up the video duration again and clamps titleEndMs into it, so a caller passing a
        // larger value still ends at the video's end. The entry is built with an empty pag name
        // and then marked as a title.
        val durationMs = VideoUtil.getVideoDuration(outputPath) ?: 0L
        return PagUtil.toSubtitleInfo(
            title, title,
            titleEndMs.coerceIn(0L, durationMs), ""
        ).apply {
            pag_type = -1
        }
    }

    /**
     * 加载水印 PAG，铺满合成并置于最上层；加载失败返回 false
     */
    fun addWatermarkLayer(composition: PAGComposition, videoDurationMs: Long): Boolean {
        val context: Context = getApplication()
        val watermark = try {
            // Both a null load and a thrown Exception return false without touching the
            // composition.
            PAGFile.Load(context.assets, WATERMARK_PAG_PATH) ?: return false
        } catch (t: Exception) {
            LogUtil.e(TAG, "load watermark pag failed: ${t.message}")
            return false
        }
        watermark.startTime = 0
        // Milliseconds become microseconds, e.g. 5,000 ms gives 5,000,000. For a zero or negative
        // duration, the template keeps its own length.
        val targetDurationUs = videoDurationMs.coerceAtLeast(0L) * 1000L
        if (targetDurationUs > 0L) {
            watermark.duration = targetDurationUs
        }
        watermark.timeStretchMode = 2
        // Each axis is scaled separately to cover the whole frame, so a template with a different
        // aspect ratio is stretched.
        val scaleX = composition.width().toFloat() / watermark.width()
        val scaleY = composition.height().toFloat() / watermark.height()
        val matrix = Matrix().apply { setScale(scaleX, scaleY) }
        watermark.setMatrix(matrix)
        // Index numChildren appends after all existing layers, which places the watermark on top.
        composition.addLayerAt(watermark, composition.numChildren())
        return true
    }

    /**
     * 在 IO 线程为输入视频叠加水印并合成到输出路径，结果通过 [callback] 回调
     */
    fun composeWatermarkOnly(
        inputPath: String,
        outputPath: String,
        callback: NewDealPagUtil.ComposeCallback,
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Falls back to 1080x1920 for size, and to 0 for duration, when the input can't be
                // read.
                val videoSize = VideoUtil.getVideoDisplaySize(inputPath) ?: Pair(1080, 1920)
                val composition = PAGComposition.Make(videoSize.first, videoSize.second)
                val videoDurationMs = VideoUtil.getVideoDuration(inputPath) ?: 0L
                if (!addWatermarkLayer(composition, videoDurationMs)) {
                    // Returns through the callback rather than throwing, so callers learn of this
                    // failure only via onError.
                    callback.onError("水印资源加载失败", null)
                    return@launch
                }
                // Passed to doCompose as its export directory.
                val exportDir = getApplication<Application>().getExternalFilesDir("logs")
                // Only the watermark is overlaid: no background music, no removed subtitles and no
                // cover.
                NewDealPagUtil.doCompose(
                    inputPath = inputPath,
                    outputFilePath = outputPath,
                    composition = composition,
                    bgmPath = null,
                    bgmVolume = 0f,
                    deletedSubtitles = emptyList(),
                    hasCover = false,
                    callback = callback,
                    exportDir = exportDir,
                )
            } catch (t: Exception) {
                // Any Exception thrown while building or composing is reported through onError,
                // with its message or a fallback text.
                LogUtil.e(TAG, "composeWatermarkOnly exception: ${t.message}")
                callback.onError(t.message ?: "合成水印失败", t)
            }
        }
    }

    /**
     * Must be called before any method that uses scriptDao.
     */
    fun initDao(firstDao: LocalScriptDao) {
        this.scriptDao = firstDao
    }

    fun getCheckCanShootFlow(): MutableStateFlow<UiState<ResultBean<CheckRecordResult>>> {
        return checkCanShootFlow
    }
}
