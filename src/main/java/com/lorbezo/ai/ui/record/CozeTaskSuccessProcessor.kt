/*
 * Turns a successful Coze job into the final video composition. It parses the job output into
 * subtitles and effects, splits the effects into subtitle and video groups, builds the local PAG
 * composition through recordViewModel and styles it with dealSubtitle. It then adds video effects,
 * picture-in-picture layers and an optional watermark before launching the render on the IO
 * dispatcher. Along the way it reads and replaces activity state such as list, allList and
 * selectedStyleId, and diagnostics logs the timeline at each stage.
 */
package com.lorbezo.ai.ui.record

import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.lorbezo.ai.bean.ApiResponse
import com.lorbezo.ai.bean.CozeJobReturnBean
import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.network.UiState
import com.lorbezo.ai.util.LogUtil
import com.lorbezo.ai.util.VideoUtil
import com.lorbezo.ai.util.pag.style.StyleManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun RecordFinishActivity.processCozeTaskSuccess(
    response: UiState.Success<ResultBean<CozeJobReturnBean>>
) {
    var data = response.data.data
    LogUtil.i("RecordFinishActivity", "handleCozeTaskSuccess---data->" + data)
    // Any status other than exactly "Success" returns at once, leaving checkJob and the progress
    // timer untouched.
    if (data.execute_status != "Success") {
        return
    }
    loadPersonCardInfo()
    // checkJob is cancelled only while active; a null or finished job is skipped.
    checkJob?.takeIf { it.isActive }?.cancel()
    stopCozeProgressTimer()

    // parseOutput turns the deserialized output into the subtitle and effect lists used below.
    val apiResponse = Gson().fromJson(response.data.data.output, ApiResponse::class.java)
    val parsedOutput = apiResponse.parseOutput()
    subtitleTimelineDiagnostics?.logSubtitles("COZE_RESPONSE_SUBTITLES", parsedOutput.subtitles)
    subtitleTimelineDiagnostics?.logSubtitles("COZE_RESPONSE_EFFECTS", parsedOutput.effects)
    LogUtil.i("RecordFinishActivity", "handleCozeTaskSuccess---response->" + parsedOutput)

    val effectSplit = splitCozeEffects(parsedOutput.effects)
    subtitleTimelineDiagnostics?.logSubtitles("COZE_RESPONSE_EFFECTS_SUBTITLE", effectSplit.subtitleEffects)
    subtitleTimelineDiagnostics?.logSubtitles("COZE_RESPONSE_EFFECTS_VIDEO", effectSplit.videoEffects)

    // Snapshot taken before composition: each entry is copied with its own contents list, and a
    // null list yields null.
    val originalLogs = list?.map {
        it.copy(contents = it.contents?.toList())
    }

    val pagInfo = recordViewModel.createLocalComposition(
        parsedOutput.subtitles,
        effectSplit.subtitleEffects,
        title,
        outputPath,
        scriptBeanID,
        logId = logId,
        showTitle = shouldShowTitlePag(),
        useStyle = selectedStyleId > 0,
        styleId = selectedStyleId,
        musicName = selectedMusicFileName,
        isComposition = true,
        subtitleColor = subtitleColor,
        clipsText = Gson().toJson(clipsList),
        titleDurationMs = personalCard?.titleShowWithinSec?.let { it * 1000L },
    )
    // allList is replaced by the composition's "subtitle" entries, or an empty list when that key
    // is absent.
    allList = (pagInfo["subtitle"] ?: emptyList()).toMutableList()
    LogUtil.i("RecordFinishActivity", "handleCozeTaskSuccess---allList->" + allList)
    val logVideoShowWithinSec = personalCard?.videoShowWithinSec.toString()
    LogUtil.i("RecordFinishActivity", "handleCozeTaskSuccess---personalCard videoShowWithinSec->" + logVideoShowWithinSec)

    // With a style selected (id > 0), dealSubtitle gets the composition's own subtitle and effect
    // lists; otherwise it gets allList and the split subtitle effects.
    if (selectedStyleId > 0) {
        recordViewModel.dealSubtitle(
            this,
            pagInfo["subtitle"]?.toMutableList() ?: mutableListOf(),
            pagInfo["effect"]?.toMutableList() ?: mutableListOf(),
            outputPath,
            personalCard,
            StyleManager().getBusinessCardPagName(personalCard, selectedStyleId),
            styleId = selectedStyleId
        )
    } else {
        recordViewModel.dealSubtitle(
            this,
            allList,
            effectSplit.subtitleEffects,
            outputPath,
            personalCard,
            StyleManager().getBusinessCardPagName(personalCard, selectedStyleId),
            styleId = selectedStyleId
        )
    }

    // Taken after dealSubtitle runs; each entry gets its own contents list, and an absent key
    // yields an empty list.
    val finalSubtitleLogs = pagInfo["subtitle"]
        ?.map { it.copy(contents = it.contents?.toList()) }
        ?: emptyList()
    val finalEffectLogs = pagInfo["effect"]
        ?.map { it.copy(contents = it.contents?.toList()) }
        ?: emptyList()
    val finalVideoEffectLogs = effectSplit.videoEffects.map {
        it.copy(contents = it.contents?.toList())
    }
    subtitleTimelineDiagnostics?.logSubtitles("FINAL_COMPOSITION_SUBTITLES", finalSubtitleLogs)
    subtitleTimelineDiagnostics?.logSubtitles("FINAL_COMPOSITION_EFFECTS", finalEffectLogs)
    subtitleTimelineDiagnostics?.logSubtitles("FINAL_COMPOSITION_VIDEO_EFFECTS", finalVideoEffectLogs)

    val outputFile = recordViewModel.createOutputFile(this@processCozeTaskSuccess, scriptBeanID)
    // Without a composition, the function returns here after the output file has been created.
    val pagComposition = RecordFinishViewModel.pagComposition ?: return
    // Effects are added only when the split produced video effects; face tracking is prepared
    // first as an argument, reporting to dealFaceTrackResult.
    val videoEffectPip = if (effectSplit.videoEffects.isEmpty()) {
        null
    } else {
        videoEffectsComposer.addVideoEffects(
            pagComposition,
            outputPath,
            effectSplit.videoEffects,
            videoEffectsComposer.prepareFaceTracking(
                outputPath,
                effectSplit.videoEffects,
                ::dealFaceTrackResult
            )
        )
    }
    // PiP layers go at the base index from the video effects, or at 0 when there were none.
    addPipLayersToComposition(pagComposition, videoEffectPip?.pipInsertBaseIndex ?: 0)
    if (recordViewModel.composeWithWatermark) {
        // A missing duration falls back to 0.
        val duration = VideoUtil.getVideoDuration(outputPath) ?: 0L
        val added = recordViewModel.addWatermarkLayer(pagComposition, duration)
        LogUtil.i("RecordFinishActivity", "compose watermark layer added=" + added)
    }

    // The render runs in lifecycleScope on IO, so it is cancelled with the activity's lifecycle
    // and is not awaited here.
    lifecycleScope.launch(Dispatchers.IO) {
        composeCozeFinalVideo(
            outputFile = outputFile,
            pagComposition = pagComposition,
            originalLogs = originalLogs,
            finalSubtitleLogs = finalSubtitleLogs,
            finalEffectLogs = finalEffectLogs,
            videoEffectPip = videoEffectPip,
            data = data
        )
    }
}
