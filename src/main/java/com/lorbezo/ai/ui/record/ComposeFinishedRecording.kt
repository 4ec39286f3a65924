/*
 * Reads the background-music preferences, logs the deleted and expected compressed subtitle
 * timelines, then passes the recording, PAG composition, subtitles and effect plan to
 * NewDealPagUtil.doCompose. A RecordFinishComposeCallback bound to the activity, output path and
 * input path goes with that call. An exception thrown while preparing or starting the compose is
 * logged and handed to handleComposeFailure on the main thread.
 */
package com.lorbezo.ai.ui.record

import android.os.SystemClock
import com.lorbezo.ai.bean.CozeJobReturnBean
import com.lorbezo.ai.bean.SubtitleInfo
import com.lorbezo.ai.ui.effects.VideoEffectRenderPlan
import com.lorbezo.ai.util.LogUtil
import com.lorbezo.ai.util.MMKVUtils
import com.lorbezo.ai.util.SubtitleTimelineUtil
import com.lorbezo.ai.util.pag.NewDealPagUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.libpag.PAGComposition

internal suspend fun CoroutineScope.composeFinishedRecording(
    activity: RecordFinishActivity,
    resultOutput: String,
    composition: PAGComposition,
    originalSubtitles: List<SubtitleInfo>,
    compositionSubtitles: List<SubtitleInfo>,
    compositionEffects: List<SubtitleInfo>,
    renderPlan: VideoEffectRenderPlan,
    returnBean: CozeJobReturnBean
) {
    try {
        LogUtil.i("RecordFinishActivity", "开始执行doCompose，输入路径: ${activity.outputPath}, 输出路径: $resultOutput")
        // An unset background_music_enabled preference counts as true, so music is added unless
        // turned off; the selected track is exported to cache and that result is used, otherwise
        // no BGM asset is passed.
        val selectedBgmAsset = if (MMKVUtils.getBoolean("background_music_enabled", true)) {
            val asset = activity.getSelectedMusic()
            activity.exportAssetToCache(asset)
        } else {
            null
        }
        // An unset volume preference falls back to 0.5.
        val bgmVolume = MMKVUtils.getFloat("background_music_volume", 0.5f)

        // Stamped before the diagnostics and compose call, so later timing covers them.
        activity.composeStartMs = SystemClock.uptimeMillis()
        // A null subtitle list gives an empty deleted list, so deletedCount logs as 0.
        val deletedSubtitles = activity.list?.filter { it.isDeleted }.orEmpty()
        activity.subtitleTimelineDiagnostics?.logSubtitles("COMPOSE_DELETED_RANGES", deletedSubtitles)
        activity.subtitleTimelineDiagnostics?.logSubtitles(
            "COMPOSE_EXPECTED_COMPRESSED",
            SubtitleTimelineUtil.compressForComposition(activity.list ?: emptyList())
        )
        activity.subtitleTimelineDiagnostics?.log(
            "COMPOSE_START",
            "input=${activity.outputPath}, output=$resultOutput, deletedCount=${deletedSubtitles.size}, bgm=$selectedBgmAsset"
        )
        val inputPath = activity.outputPath
        NewDealPagUtil.doCompose(
            inputPath,
            resultOutput,
            composition,
            selectedBgmAsset,
            bgmVolume,
            deletedSubtitles,
            activity.shouldUseCoverAsset(),
            activity.coverSidecarPath(inputPath),
            false,
            RecordFinishComposeCallback(activity, resultOutput, inputPath),
            activity.getExternalFilesDir("logs"),
            activity.selectedStyleId,
            originalSubtitles,
            compositionSubtitles,
            compositionEffects,
            renderPlan
        )
    } catch (e: Exception) {
        LogUtil.e("RecordFinishActivity", "doCompose execution failed: ${e.message}")
        // Failure handling touches the UI, so it runs on the main thread
        launch(Dispatchers.Main) {
            handleComposeFailure(returnBean, activity)
        }
    }
}
