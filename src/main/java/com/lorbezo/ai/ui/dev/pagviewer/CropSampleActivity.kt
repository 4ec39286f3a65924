/*
 * Builds a debug screen for PAG crop templates. The activity creates three native views (a
 * background view, a PAGView and a highlight overlay) stacked in one FrameLayout, hands them to a
 * CropController and starts it. It then sets Compose content that reads every display string from
 * that controller. The Compose side embeds the FrameLayout through AndroidView, shows a status
 * card and a scrolling list of info lines, and draws at most one dialog, chosen by
 * controller.activeDialog. Every dialog button is a function object built from the controller; the
 * dialogs themselves remember only slider values and text snapshots.
 */
package com.lorbezo.ai.ui.dev.pagviewer

import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.compose.setContent
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.lorbezo.ai.base.BaseAppCompatActivity
import org.libpag.PAGView

/**
 * PAG 裁剪模板调试页：视口（棋盘背景 + PAGView + 可编辑区域高亮）随画布比例改变尺寸，
 * 信息卡片与各弹窗都由 [CropController] 驱动。
 */
class CropSampleActivity : BaseAppCompatActivity() {

    override fun enableAutoUpdateCheck(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val controller = CropController(this)
        val fill = ViewGroup.LayoutParams.MATCH_PARENT
        // In libpag, a repeat count of 0 makes the animation loop without end.
        controller.pagView = PAGView(this).apply {
            setRepeatCount(0)
            // 视口尺寸变化（比例切换）完成布局后，按新尺寸重新计算矩阵
            addOnLayoutChangeListener { _, l, t, r, b, ol, ot, or, ob ->
                if (r - l != or - ol || b - t != ob - ot) controller.updateViewportLayout()
            }
        }
        controller.overlay = PagHighlightOverlayView(this)
        // Children are added in drawing order: the background first, then the PAGView over it,
        // then the overlay on top. Each one fills the frame.
        controller.viewport = FrameLayout(this).apply {
            addView(PagBackgroundView(context), fill, fill)
            addView(controller.pagView, fill, fill)
            addView(controller.overlay, fill, fill)
        }
        // start() runs only after pagView, overlay and viewport are all assigned, and before any
        // Compose content is set.
        controller.start()
        setContent {
            MaterialTheme {
                CropSampleScreen(controller)
            }
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun CropSampleScreen(controller: CropController) {
    // The result of CropControllerReleaser(controller) is what the effect runs on disposal, which
    // happens when the screen leaves composition or a different controller instance is passed.
    DisposableEffect(controller) { CropControllerReleaser(controller) }
    Column(modifier = Modifier.fillMaxSize().background(Color(0xFF141B2D))) {
        Box(modifier = Modifier.weight(1f).fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
            // The factory returns the existing viewport instead of creating a new view, so the
            // FrameLayout built in onCreate is what appears here. The width is
            // currentRatioWidth/16 of the height, with height matched first; for example, a width
            // of 9 gives 0.5625, so the viewport is as tall as the box allows and 0.5625 times
            // that wide. When that size changes, the PAGView's layout listener calls
            // updateViewportLayout.
            AndroidView(
                factory = { controller.viewport },
                modifier = Modifier.fillMaxHeight().aspectRatio(controller.currentRatioWidth / 16f, matchHeightConstraintsFirst = true)
            )
        }
        // A tap opens the control-centre dialog by setting activeDialog, and a long press calls
        // copyCurrentConfig. combinedClickable is the reason for the ExperimentalFoundationApi
        // opt-in.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp)
                .background(Color(0xFF22304D), RoundedCornerShape(10.dp))
                .combinedClickable(
                    onClick = { controller.activeDialog = CropDialog.CONTROL_CENTER },
                    onLongClick = { controller.copyCurrentConfig() }
                )
                .padding(10.dp)
        ) {
            Text(controller.compactStatus, color = Color.White, fontSize = 13.sp)
            Text(controller.compactDetail, color = Color(0xFFB7C2DA), fontSize = 11.sp)
        }
        // The info list is capped at 220dp and scrolls within that height, which leaves the rest
        // of the column to the weighted viewport.
        Column(
            modifier = Modifier.fillMaxWidth().heightIn(max = 220.dp).verticalScroll(rememberScrollState()).padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            listOf(
                controller.assetInfo, controller.ratioInfo, controller.ruleInfo,
                controller.anchorInfo, controller.matrixInfo, controller.cropInfo,
            ).forEach { Text(it, color = Color(0xFFDDE3F0), fontSize = 11.sp) }
        }
    }
    // CropDialogs is composed after the column, so whichever dialog activeDialog names appears
    // over the screen.
    CropDialogs(controller)
}

@Composable
private fun CropDialogs(controller: CropController) {
    // Only one dialog can exist at a time, because activeDialog holds a single value. NONE
    // composes nothing, and every other branch pairs a title and a close function with its own
    // list of buttons.
    when (controller.activeDialog) {
        CropDialog.NONE -> Unit
        CropDialog.CONTROL_CENTER -> CropDialogFrame("控制中心", ControlCenterClose(controller)) {
            Text(controller.buildControlCenterSummary(), fontSize = 12.sp)
            DialogAction("切换模板", ControlCenterOpenNamedPicker(controller))
            DialogAction("画布比例", ControlCenterOpenRatioPicker(controller))
            DialogAction("比例滑杆", ControlCenterOpenRatioSlider(controller))
            DialogAction("推荐比例", ControlCenterApplyRecommendedRatio(controller))
            DialogAction("对齐方式", ControlCenterOpenAnchorPicker(controller))
            DialogAction("进度调试", ControlCenterOpenProgress(controller))
            DialogAction("可编辑区域", ControlCenterOpenEditableBounds(controller))
            DialogAction("图层信息", ControlCenterOpenLayerInfo(controller))
            DialogAction("数据对比", ControlCenterOpenCompare(controller))
            DialogAction("重新播放", ControlCenterReplay(controller))
            DialogAction("清除高亮", ControlCenterClearSelection(controller))
            DialogAction("复制配置并关闭", ControlCenterCopyAndClose(controller))
        }
        CropDialog.NAMED_PICKER -> CropDialogFrame("命名模板", NamedAssetPickerClose(controller)) {
            // The current template is marked by comparing each name with currentAssetName, which
            // is re-read on every recomposition.
            controller.getNamedTemplateAssets().forEach { name ->
                DialogAction(if (name == controller.currentAssetName) "$name（当前）" else name, NamedAssetPickerLoad(controller, name))
            }
        }
        CropDialog.RATIO_PICKER -> CropDialogFrame("画布比例", RatioPickerCloseAction(controller)) {
            // Five fixed widths from 8 to 10 are offered against a height of 16, plus the rule's
            // recommended width when one exists.
            listOf(8f, 8.5f, 9f, 9.5f, 10f).forEach { ratio ->
                DialogAction("${controller.formatRatio(ratio)}:16", RatioPickerSelectAction(controller, ratio))
            }
            RecommendedAction(controller, RatioPickerRecommendedAction(controller))
        }
        CropDialog.RATIO_SLIDER -> CropDialogFrame("比例滑杆", RatioSliderCloseAction(controller)) {
            // The slider keeps its own remembered value, seeded from currentRatioWidth when the
            // dialog opens. RatioSliderChangeAction receives that state, so the label and thumb
            // follow it instead of re-reading the controller. The range of 8 to 10 matches the
            // picker's choices.
            val ratio = remember { mutableStateOf(controller.currentRatioWidth) }
            Text("${controller.formatRatio(ratio.value)}:16", fontSize = 13.sp)
            Slider(value = ratio.value, onValueChange = RatioSliderChangeAction(controller, ratio), valueRange = 8f..10f)
            RecommendedAction(controller, RatioSliderRecommendedAction(controller))
        }
        // Alignments are the nine indices 0 through 8, each labelled by anchorLabel, and the one
        // equal to currentAlignment is marked as current.
        CropDialog.ANCHOR_PICKER -> CropDialogFrame("对齐方式", AnchorPickerDialogClose(controller)) {
            (0..8).forEach { anchor ->
                val label = controller.anchorLabel(anchor)
                DialogAction(if (anchor == controller.currentAlignment) "$label（当前）" else label, AnchorPickerButtonAction(controller, anchor))
            }
        }
        CropDialog.PROGRESS -> CropDialogFrame("进度调试", ProgressDialogCloseAction(controller)) {
            // The slider is seeded once from effectiveProgress and uses the default range of 0 to
            // 1. The text line below it re-reads the controller on every recomposition, so the two
            // can differ until the controller catches up.
            val progress = remember { mutableStateOf(controller.effectiveProgress().toFloat()) }
            Text("progress=${controller.formatProgress(controller.effectiveProgress())} · 来源=${controller.progressSourceLabel()}", fontSize = 12.sp)
            Slider(value = progress.value, onValueChange = ProgressDialogUpdate(controller, progress))
            DialogAction("跟随当前渲染并刷新", ProgressDialogRefreshAction(controller))
            DialogAction("从头播放", ProgressDialogReplayAction(controller))
            DialogAction("锁定到 0", ProgressDialogResetDebugAction(controller))
            DialogAction("可编辑区域", ProgressDialogEditBoundsAction(controller))
            DialogAction("数据对比", ProgressDialogCompareAction(controller))
        }
        CropDialog.EDITABLE_BOUNDS -> CropDialogFrame("可编辑区域", EditableBoundsClose(controller)) {
            // 打开时取一次快照（它也刷新预计算对比数据），而不是每次重组都重算
            val entries = remember { controller.buildEditableEntries() }
            Text("文本 ${controller.textEditableCount()} · 图片 ${controller.imageEditableCount()}", fontSize = 12.sp)
            // Text entries are listed before image entries. Each group keeps the order of the
            // snapshot and gets its own select action.
            entries.filter { it.isText }.forEach { EditableEntryRow(it, EditableBoundsSelectFirst(controller, it)) }
            entries.filter { !it.isText }.forEach { EditableEntryRow(it, EditableBoundsSelectSecond(controller, it)) }
            DialogAction("清除高亮", EditableBoundsClearSelection(controller))
            DialogAction("复制当前配置", EditableBoundsCopyCurrent(controller))
            DialogAction("进度调试", EditableBoundsOpenProgress(controller))
        }
        CropDialog.LAYER_INFO -> CropDialogFrame("图层信息", LayerInfoClose(controller)) {
            // The layer text is remembered, so it is built once each time the dialog opens instead
            // of on every recomposition.
            Text(remember { controller.buildLayerInfoText() }, fontSize = 11.sp)
            DialogAction("复制当前配置", LayerInfoCopy(controller))
        }
        CropDialog.COMPARE -> CropDialogFrame("数据对比", CompareDataCloseAction(controller)) {
            // The three compare texts are read from the controller on every recomposition and are
            // not snapshotted like the layer info.
            Text(controller.compareHeaderText, fontSize = 12.sp, color = Color(0xFF1976D2))
            Text(controller.predictedCompareText, fontSize = 11.sp)
            Text(controller.actualCompareText, fontSize = 11.sp)
            DialogAction("复制当前配置", CompareDataCopyAction(controller))
        }
    }
}

@Composable
private fun CropDialogFrame(title: String, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // onDismissRequest and the only button both call onClose, so tapping outside, pressing back
    // and tapping the button all act the same way. The body scrolls so that long button lists fit
    // inside the dialog.
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(title) },
        text = { Column(modifier = Modifier.verticalScroll(rememberScrollState()), content = content) },
        confirmButton = { TextButton(onClick = onClose) { Text("关闭") } },
    )
}

@Composable
private fun DialogAction(label: String, onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) { Text(label) }
}

@Composable
private fun RecommendedAction(controller: CropController, onClick: () -> Unit) {
    // Nothing is drawn when there is no current rule or the rule has no recommended width, so the
    // button appears only when a value exists.
    controller.currentRule?.recommendedRatioWidth?.let { DialogAction("推荐 ${controller.formatRatio(it)}:16", onClick) }
}

@Composable
private fun EditableEntryRow(entry: CropController.EditableEntry, onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        // A selected entry gets a leading dot, so a row reads "● label · subtitle".
        Text("${if (entry.selected) "● " else ""}${entry.label} · ${entry.subtitle}", fontSize = 12.sp)
    }
}
