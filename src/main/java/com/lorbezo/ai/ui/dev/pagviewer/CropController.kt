/*
 * Loads a PAG template from the test/pagviewer assets, fits it into the viewport with a fill
 * content mode and a chosen alignment, and reports how the template ends up cropped. Loading runs
 * start, then loadPagAssets, then chooseDefaultAsset, then loadPag, which parses the bytes,
 * resolves a name-based rule and schedules applyCurrentMatrix after layout. applyCurrentMatrix is
 * the hub: it computes the display matrix from PAGFile, pushes it to PAGView, precomputes
 * per-layer bounds and refreshes the Compose state strings and the overlay. It then posts a
 * PAGView.getBounds sample, guarded by compareRefreshToken so only the latest pass writes the
 * "actual" side. All progress readings go through effectiveProgress, which reads either live
 * playback or a manually locked value.
 */
package com.lorbezo.ai.ui.dev.pagviewer

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.widget.FrameLayout
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import org.libpag.PAGComposition
import org.libpag.PAGFile
import org.libpag.PAGLayoutOptions
import org.libpag.PAGView

/**
 * PAG 裁剪模板调试控制器。
 * 控制 PAGView 与 PAGFile 的联动：根据画布比例计算矩阵，切换对齐方式，叠加可编辑对象高亮框，并收集调试信息。
 * 同时维护"预计算（PAGFile.getDisplayMatrix / getLayerDisplayBounds）"与"真实渲染（PAGView.getBounds）"
 * 两套图层数据，方便对比两者差异。
 */
class CropController(private val context: Context) {

    /**
     * Cleared and refilled by each loadPagAssets call; getNamedTemplateAssets filters its fixed
     * list against this one.
     */
    val pagAssets: MutableList<String> = mutableListOf()

    /**
     * Must be assigned before start or loadPag, because loadPag calls setComposition on it without
     * an isInitialized check; most other methods check and return quietly.
     */
    lateinit var pagView: PAGView
    /**
     * Optional: refreshHighlightOverlay and clearEditableSelection skip all drawing while it is
     * unset.
     */
    lateinit var overlay: PagHighlightOverlayView
    /**
     * updateViewportLayout is a no-op until this is set, but applyCurrentMatrix posts to it
     * unchecked once pagView is ready, so it must be assigned whenever a composition is applied.
     */
    lateinit var viewport: FrameLayout

    /**
     * Null until the first successful loadPag; a later failed load returns early and leaves the
     * previous file and its state in place.
     */
    private var currentFile: PAGFile? = null
    var currentAssetName by mutableStateOf("")
    /**
     * Width term of the width:16 canvas ratio, clamped to 8..10 by setRatioWidth; the initial 9
     * matches the initial ratioInfo text.
     */
    var currentRatioWidth by mutableStateOf(9f)
    // 0 对应居中对齐
    var currentAlignment by mutableStateOf(0)
    /**
     * Set by loadPag from resolveAssetRule, so it is non-null after any successful load.
     */
    var currentRule by mutableStateOf<AssetCropRule?>(null)
    /**
     * Written by renderLayerDisplayInfos; the compact status shows them as visible/total.
     */
    var lastLayerCount by mutableStateOf(0)
    var lastVisibleLayerCount by mutableStateOf(0)
    /**
     * Seeked to by every applyCurrentMatrix call, and read as the progress only while
     * useCurrentRenderProgress is false.
     */
    var currentDebugProgress by mutableStateOf(0.0)
    var selectedEditableIsText by mutableStateOf(true)
    /**
     * -1 means nothing is selected; the index is into the editable texts or images, depending on
     * selectedEditableIsText.
     */
    var selectedEditableIndex by mutableStateOf(-1)
    var selectedEditableLabel by mutableStateOf("")
    /**
     * True reads PAGView's live progress; false locks it to currentDebugProgress (set by
     * setDebugProgress).
     */
    var useCurrentRenderProgress by mutableStateOf(true)

    /**
     * Bumped by loadPag and by every applyCurrentMatrix call; a posted sample runs only if its
     * captured value is still current, so stale samples are dropped.
     */
    private var compareRefreshToken = 0

    // 以下字符串驱动 UI 信息卡片，方便调试时直接查看当前资源 / 比例 / 矩阵 / 裁剪状态。
    var assetInfo by mutableStateOf("当前资源：-")
    var ratioInfo by mutableStateOf("画布比例：9:16")
    var ruleInfo by mutableStateOf("命名规则：-")
    var anchorInfo by mutableStateOf("对齐模式：居中")
    /**
     * buildCompactDetail strips the "矩阵：" prefix from this string, so the prefix must stay exactly
     * as written.
     */
    var matrixInfo by mutableStateOf("矩阵：-")
    /**
     * buildCompactDetail strips the "裁剪：" prefix, so keep it unchanged.
     */
    var cropInfo by mutableStateOf("裁剪：-")
    var compactStatus by mutableStateOf("资源 / 比例 / 对齐 / 裁剪状态会在这里汇总显示。")
    var compactDetail by mutableStateOf("点击打开控制中心，长按复制当前配置。")

    var compareHeaderText by mutableStateOf("上方是 PAGFile 预计算结果，下方等待 PAGView 实际渲染结果。")
    var predictedCompareText by mutableStateOf("等待选择 PAG 后计算...")
    var actualCompareText by mutableStateOf("等待渲染...")
    /**
     * Snapshots that buildCompareHeaderText matches by layer path; the actual list is emptied
     * whenever a new sample is pending.
     */
    private var latestPredictedCompareItems: List<LayerDisplayInfo> = emptyList()
    private var latestActualCompareItems: List<LayerDisplayInfo> = emptyList()

    var activeDialog by mutableStateOf(CropDialog.NONE)

    fun start() {
        loadPagAssets()
        val defaultAsset = chooseDefaultAsset()
        // An empty name means no asset list at all, and then nothing is loaded.
        if (defaultAsset.isNotEmpty()) {
            loadPag(defaultAsset)
        }
    }

    /**
     * Prefers the first named template in getNamedTemplateAssets' fixed order (全.pag first) over
     * the alphabetically first asset.
     */
    private fun chooseDefaultAsset(): String {
        val namedAssets = getNamedTemplateAssets()
        return when {
            namedAssets.isNotEmpty() -> namedAssets.first()
            pagAssets.isNotEmpty() -> pagAssets.first()
            else -> ""
        }
    }

    /**
     * 加载 assets 资源目录中的 PAG 列表，读取不到时使用兜底列表。
     */
    private fun loadPagAssets() {
        pagAssets.clear()
        val names = try {
            // assets.list may return null, hence orEmpty; the extension check lowercases with
            // Locale.ROOT so device locales with special casing rules cannot break the ".pag"
            // match.
            context.assets.list("test/pagviewer")?.sorted()?.filter { it.lowercase(Locale.ROOT).endsWith(".pag") }.orEmpty()
        } catch (_: Exception) {
            emptyList()
        }
        // Fallback names are not checked against the assets, so loading one may later show the
        // "加载失败" message from readAssetBytes returning null.
        if (names.isEmpty()) {
            pagAssets.addAll(FALLBACK_PAG_ASSETS)
        } else {
            pagAssets.addAll(names)
        }
    }

    /**
     * 提供给 UI 展示的命名模板资源列表。
     */
    fun getNamedTemplateAssets(): List<String> {
        // The order here decides the default asset; the filter drops templates that are not
        // present in pagAssets.
        return listOf("全.pag", "上-横.pag", "下-横.pag", "中-横.pag", "中-竖.pag")
            .filter { it in pagAssets }
    }

    /**
     * 读取指定 PAG 资源并初始化模板信息，同时刷新配比/对齐默认值。
     */
    fun loadPag(assetName: String) {
        val bytes = readAssetBytes(assetName)
        // Empty or unreadable bytes only update assetInfo; the current file, rule and view are
        // left untouched.
        if (bytes == null || bytes.isEmpty()) {
            assetInfo = "当前资源：加载失败 $assetName"
            return
        }
        val pagFile = PAGFile.Load(bytes)
        if (pagFile == null) {
            assetInfo = "当前资源：PAG 解析失败 $assetName"
            return
        }
        currentFile = pagFile
        currentAssetName = assetName
        // Switching files resets progress to live playback at 0 and clears the selection, because
        // editable indices belong to the old file.
        useCurrentRenderProgress = true
        currentDebugProgress = 0.0
        selectedEditableIndex = -1
        selectedEditableLabel = ""
        // Invalidates any posted sample still pending for the previous file.
        compareRefreshToken++
        markActualComparePending()
        // The rule and its defaults are applied before setComposition and the relayout, so the
        // first matrix already uses the rule's alignment and ratio.
        currentRule = resolveAssetRule(assetName)
        applyRuleDefaults(currentRule)
        pagView.setComposition(pagFile)
        // Guarantees a relayout even when the rule has no recommended ratio and setRatioWidth was
        // not called.
        updateViewportLayout()
    }

    private fun readAssetBytes(assetName: String): ByteArray? {
        return try {
            // Reads the whole asset into memory in 8 KiB chunks; use closes both streams even when
            // reading throws.
            context.assets.open("test/pagviewer/$assetName").use { input ->
                ByteArrayOutputStream().use { output ->
                    val buffer = ByteArray(8 * 1024)
                    var size: Int
                    // read returns -1 only at end of stream; a 0-byte read writes nothing and
                    // keeps looping.
                    while (input.read(buffer).also { size = it } >= 0) {
                        output.write(buffer, 0, size)
                    }
                    output.toByteArray()
                }
            }
        } catch (_: Exception) {
            // Any I/O error becomes null, which loadPag reports as a load failure.
            null
        }
    }

    /**
     * 基于命名规则生成默认配比/对齐/提示信息，帮助调试不同模板时快速切换策略。
     */
    private fun resolveAssetRule(assetName: String?): AssetCropRule {
        val name = assetName.orEmpty()
        // The first match wins, so the directional names are tested before "全". For example,
        // "中-竖.pag" gets alignment 0 (centred) and ratio 8, while a name containing both "全" and
        // "上-横" takes the top rule.
        return when {
            // Alignment 3 is "居上" in anchorLabel, so the top of the template is kept when the fill
            // mode crops vertically.
            name.contains("上-横") -> AssetCropRule(
                label = "居上横向安全区",
                alignment = 3,
                recommendedRatioWidth = 10f,
                description = "适合横向主体靠上排布的 9:16 模板，在更宽画布里优先保留顶部内容。"
            )
            // Alignment 4 is "居下", so the bottom of the template is kept.
            name.contains("下-横") -> AssetCropRule(
                label = "居下横向安全区",
                alignment = 4,
                recommendedRatioWidth = 10f,
                description = "适合横向主体靠下排布的 9:16 模板，在更宽画布里优先保留底部内容。"
            )
            name.contains("中-横") -> AssetCropRule(
                label = "中部横向安全区",
                alignment = 0,
                recommendedRatioWidth = 10f,
                description = "适合主体位于画面中部横向带状区域，重点观察上下裁剪是否安全。"
            )
            name.contains("中-竖") -> AssetCropRule(
                label = "中部竖向安全区",
                alignment = 0,
                recommendedRatioWidth = 8f,
                description = "适合主体位于画面中间竖向区域，重点观察左右裁剪是否安全。"
            )
            // A null recommended ratio keeps whatever ratio the previous asset left in place.
            name.contains("全") -> AssetCropRule(
                label = "全屏撑满模板",
                alignment = 0,
                recommendedRatioWidth = null,
                description = "整个模板允许被裁剪，使用居中撑满策略，适合背景或全屏类设计。"
            )
            else -> AssetCropRule(
                label = "通用居中模板",
                alignment = 0,
                recommendedRatioWidth = null,
                description = "未命中命名规则，默认按居中撑满处理。"
            )
        }
    }

    private fun applyRuleDefaults(rule: AssetCropRule?) {
        // A null rule changes nothing; resolveAssetRule never returns null, so in loadPag this
        // path always applies.
        val safeRule = rule ?: return
        currentAlignment = safeRule.alignment
        // setRatioWidth also resets progress and posts a relayout.
        safeRule.recommendedRatioWidth?.let { setRatioWidth(it) }
    }

    /**
     * 切换到当前模板推荐的画布比例，帮助快速预览“最佳”裁剪效果。
     */
    fun applyRecommendedRatioForCurrentAsset() {
        // Does nothing when there is no rule or the rule has no recommended ratio.
        currentRule?.recommendedRatioWidth?.let {
            useCurrentRenderProgress = true
            currentDebugProgress = 0.0
            setRatioWidth(it)
        }
    }

    /**
     * 调整画布宽度比例并刷新布局，用于快速验证覆盖 8:16~10:16 之间的效果。
     */
    fun setRatioWidth(ratioWidth: Float) {
        useCurrentRenderProgress = true
        currentDebugProgress = 0.0
        // Out-of-range input is clamped, for example 12 becomes 10 and 7.5 becomes 8. The value
        // reaches the matrix only through the viewport's pixel size, which applyCurrentMatrix
        // reads from pagView.
        currentRatioWidth = ratioWidth.coerceIn(8f, 10f)
        updateViewportLayout()
    }

    fun setAnchor(anchor: Int) {
        currentAlignment = anchor
        useCurrentRenderProgress = true
        currentDebugProgress = 0.0
        // Restarting rewinds to 0 and resumes playback under the new alignment.
        applyCurrentMatrix(true)
    }

    fun setDebugProgress(progress: Double) {
        // Locks the progress source so the overlay and the bounds use this frame and not the live
        // playback.
        useCurrentRenderProgress = false
        currentDebugProgress = progress.coerceIn(0.0, 1.0)
        // Passing false keeps the view paused on the chosen frame.
        applyCurrentMatrix(false)
    }

    /**
     * 在视口完成下一次布局后重新应用矩阵，使裁剪信息跟随视口尺寸变化。
     */
    fun updateViewportLayout() {
        // Before the viewport is attached this is a no-op, and a later call has to apply the
        // matrix.
        if (!::viewport.isInitialized) return
        // Posting lets pending layout finish first, so pagView's width and height reflect the new
        // ratio.
        viewport.post {
            applyCurrentMatrix(restartPlayback = true)
        }
    }

    /**
     * 计算当前对齐方式对应的显示矩阵，并应用到 PAGView，随后根据需要重置播放状态。
     */
    fun applyCurrentMatrix(restartPlayback: Boolean) {
        // Without a loaded file there is nothing to lay out.
        val file = currentFile ?: return
        if (!::pagView.isInitialized) return
        val width = pagView.width
        val height = pagView.height
        // Before first layout the size is zero; the call reposts itself with the same restart flag
        // until the view has a positive size.
        if (width <= 0 || height <= 0) {
            pagView.post { applyCurrentMatrix(restartPlayback) }
            return
        }
        // layout options 只负责告诉 libpag 用哪种裁剪模式和哪个角对齐；
        // 画布宽度则通过当前视口的 width / height 组合表达出来。
        val options = buildLayoutOptions()
        // PAGFile.getDisplayMatrix(...) 直接拿到“当前视口”下的最终显示矩阵。
        val matrix = file.getDisplayMatrix(width, height, options)
        // getDisplayBounds(...) 返回的是当前矩阵下模板实际覆盖的区域，后面 HUD 用它判断是否发生裁剪。
        val displayBounds = file.getDisplayBounds(width, height, options)
        // Stopping first keeps the progress set next in place while the frame is flushed and
        // sampled; playback resumes only in the restart case below.
        pagView.stop()
        pagView.setMatrix(matrix)
        // Most entry points have just reset this to 0, so it rewinds; after setDebugProgress it
        // seeks to the locked frame.
        pagView.setProgress(currentDebugProgress)
        // 选择 PAG 后立即完成预计算，不等动画播放。
        val predictedLayerInfos = precomputeLayerDisplayInfos(matrix)
        renderLayerDisplayInfos(predictedLayerInfos)
        refreshPredictedCompareData(predictedLayerInfos)
        // Clears the stale actual snapshot so the header shows "waiting" until the posted sample
        // arrives.
        markActualComparePending()
        updateDebugInfo(width, height, matrix, displayBounds, predictedLayerInfos)
        refreshHighlightOverlay(matrix)
        pagView.flush()
        // Captures the bumped token; any load or apply before the post runs bumps it again and the
        // sample is discarded.
        val token = ++compareRefreshToken
        // PAGView.getBounds(...) 依赖真实渲染过程，因此把采样放到下一拍执行，避免抓到上一轮的旧结果。
        viewport.post {
            refreshActualCompareData(token)
        }
        // Plays only when a restart was asked for and the debug progress is effectively 0. For
        // example, replay() plays from 0, while selecting an editable (restart false) leaves the
        // view paused.
        if (restartPlayback && currentDebugProgress <= 0.0001) {
            pagView.play()
        }
    }

    /**
     * 构造 PAG 布局选项，开启撑满模式（3）并设置对齐方式。
     */
    private fun buildLayoutOptions(): PAGLayoutOptions {
        // Values are rebuilt on each call from currentAlignment, so every caller gets options that
        // match the current anchor.
        return PAGLayoutOptions().apply {
            contentMode = 3
            alignment = currentAlignment
        }
    }

    /**
     * 基于 PAGFile 的预计算 API（PAGFile.getLayerDisplayBounds）递归收集每个图层在当前画布中的展示区域，
     * 用作"预计算"数据的来源。
     */
    private fun precomputeLayerDisplayInfos(displayMatrix: Matrix?): List<LayerDisplayInfo> {
        // Returns an empty list when no file is loaded or the matrix is null, as
        // buildLayerInfoText can pass.
        val items = mutableListOf<LayerDisplayInfo>()
        val file = currentFile ?: return items
        if (displayMatrix == null) return items
        collectLayerDisplayInfos(file, currentAssetName, 0, displayMatrix, items)
        return items
    }

    private fun collectLayerDisplayInfos(
        composition: PAGComposition?,
        parentPath: String,
        depth: Int,
        displayMatrix: Matrix,
        items: MutableList<LayerDisplayInfo>
    ) {
        // A null composition ends that branch of the recursion.
        composition ?: return
        val file = currentFile ?: return
        val count = composition.numChildren()
        for (index in 0 until count) {
            // A null child is skipped, but its index still counts, so fallback names keep matching
            // the child positions.
            val layer = composition.getLayerAt(index) ?: continue
            val layerName = safeLayerName(layer.layerName(), layer.layerType(), index, depth)
            // Paths start at the asset name, for example "全.pag/bg/title", and are the keys that
            // buildCompareHeaderText uses to pair predicted and actual layers.
            val path = "$parentPath/$layerName"
            // Every layer is measured with the same matrix and at the progress from
            // effectiveProgress at the time of the call.
            val displayBounds = file.getLayerDisplayBounds(layer, displayMatrix, effectiveProgress())
            val layerInfo = LayerDisplayInfo(
                path = path,
                layerName = layerName,
                depth = depth,
                layerType = layer.layerType(),
                displayBounds = RectF(displayBounds)
            )
            items += layerInfo
            // Pre-order, depth-first walk (parent before children), the same order the actual
            // collector uses, so both lists print alike.
            if (layer is PAGComposition) {
                collectLayerDisplayInfos(layer, path, depth + 1, displayMatrix, items)
            }
        }
    }

    private fun renderLayerDisplayInfos(items: List<LayerDisplayInfo>) {
        lastLayerCount = items.size
        // A layer counts as visible only if both its width and height are positive; empty or
        // inverted rectangles are excluded.
        lastVisibleLayerCount = items.count { it.displayBounds.width() > 0f && it.displayBounds.height() > 0f }
    }

    /**
     * 在 PAGView 画面之上绘制当前选中可编辑对象的边界矩形，便于确认它们最终在裁剪后的位置。
     */
    private fun refreshHighlightOverlay(displayMatrix: Matrix?) {
        // Without an overlay there is nowhere to draw, so the method returns early.
        if (!::overlay.isInitialized) return
        val file = currentFile
        // A negative index, a missing file or a null matrix clears any previous highlight.
        if (selectedEditableIndex < 0 || file == null || displayMatrix == null) {
            overlay.updateHighlight(emptyList(), "")
            return
        }
        val boundsList = if (selectedEditableIsText) {
            file.getEditableTextDisplayBounds(selectedEditableIndex, displayMatrix, effectiveProgress())
        } else {
            file.getEditableImageDisplayBounds(selectedEditableIndex, displayMatrix, effectiveProgress())
        }
        // A null bounds array draws nothing; the label reads, for example, "文本#2 · p=0.250".
        overlay.updateHighlight(
            boundsList?.toList().orEmpty(),
            "$selectedEditableLabel · p=${formatProgress(effectiveProgress())}"
        )
    }

    /**
     * 更新调试卡片内容，把资源尺寸、画布宽度、命名规则、矩阵缩放、裁剪是否发生，以及当前预览进度一起展示出来。
     */
    private fun updateDebugInfo(
        viewWidth: Int,
        viewHeight: Int,
        displayMatrix: Matrix,
        displayBounds: RectF,
        layerDisplayInfos: List<LayerDisplayInfo>
    ) {
        val file = currentFile ?: return
        assetInfo = "当前资源：$currentAssetName · 模板尺寸=${file.width()}x${file.height()}"
        ratioInfo = "画布比例：${formatRatio(currentRatioWidth)}:16 · 画布尺寸=${viewWidth}x${viewHeight}"
        // A rule with ratio 10 appends " · 推荐比例=10:16"; a null ratio appends nothing.
        ruleInfo = currentRule?.let {
            "命名规则：${it.label} · ${it.description}${
                it.recommendedRatioWidth?.let { ratio -> " · 推荐比例=${formatRatio(ratio)}:16" } ?: ""
            }"
        } ?: "命名规则：-"
        anchorInfo = "对齐模式：${anchorLabel(currentAlignment)}"

        // The 3x3 matrix is read from its 9-float form; only scale and translation are shown, and
        // skew and perspective are ignored.
        val values = FloatArray(9)
        displayMatrix.getValues(values)
        val scaleX = values[Matrix.MSCALE_X]
        val scaleY = values[Matrix.MSCALE_Y]
        val transX = values[Matrix.MTRANS_X]
        val transY = values[Matrix.MTRANS_Y]
        matrixInfo = "矩阵：scale=${formatNumber(scaleX)} x ${formatNumber(scaleY)} · tx=${formatNumber(transX)} · ty=${formatNumber(transY)} · display=${formatNumber(displayBounds.width())}x${formatNumber(displayBounds.height())}"

        // Counts as cropped only when the content is more than half a pixel larger than the
        // canvas. For example, on a 1000-px-wide view, a display width of 1000.3 is "完整" and 1001
        // is "裁剪".
        val isCroppedHorizontally = displayBounds.width() > viewWidth + 0.5f
        val isCroppedVertically = displayBounds.height() > viewHeight + 0.5f
        cropInfo = "裁剪：${if (isCroppedHorizontally) "左右裁剪 " else "左右完整 "}· ${if (isCroppedVertically) "上下裁剪" else "上下完整"} · progress=${formatProgress(effectiveProgress())} · 预计算图层数=${layerDisplayInfos.size}"
        // Runs last because compactDetail embeds the cropInfo and matrixInfo strings just set.
        updateHudText()
    }

    /**
     * 更新"上方预计算 / 下方等待真实渲染"对比文本（PAGFile 侧）。
     */
    private fun refreshPredictedCompareData(items: List<LayerDisplayInfo>) {
        // Copying the list keeps the snapshot from changing if the caller's list changes later.
        latestPredictedCompareItems = items.toList()
        predictedCompareText = buildLayerDisplayCompareText(items, isActualSource = false)
        // The header stays on "waiting", because the actual side is sampled afterwards.
        compareHeaderText = buildCompareHeaderText(hasActualData = false)
    }

    private fun markActualComparePending() {
        latestActualCompareItems = emptyList()
        // Records the asset and progress source, so a sample that is never accepted still shows
        // what was pending.
        actualCompareText = buildString {
            append("等待 PAGView 实际渲染完成...")
            append("\nasset=${currentAssetName}")
            append("\nprogress=${formatProgress(effectiveProgress())}")
            append("\nprogress来源=${progressSourceLabel()}")
        }
        compareHeaderText = buildCompareHeaderText(hasActualData = false)
    }

    /**
     * 更新"真实渲染"对比文本（PAGView 侧，等待 flush 后再采样一次）。
     */
    private fun refreshActualCompareData(token: Int) {
        // A newer load or apply has superseded this sample, so it is dropped without touching the
        // text.
        if (token != compareRefreshToken) return
        val file = currentFile ?: return
        val items = collectActualLayerDisplayInfos(file)
        latestActualCompareItems = items.toList()
        actualCompareText = buildLayerDisplayCompareText(items, isActualSource = true)
        compareHeaderText = buildCompareHeaderText(hasActualData = true)
    }

    /**
     * Recomputes synchronously without changing the view's matrix, progress or token; with
     * includeActual it reads PAGView's bounds immediately, whatever frame was rendered last.
     */
    fun refreshCompareDataSnapshot(includeActual: Boolean) {
        val file = currentFile ?: return
        if (!::pagView.isInitialized) return
        val width = pagView.width
        val height = pagView.height
        // Returns quietly before layout, leaving the previous compare text in place.
        if (width <= 0 || height <= 0) return
        val matrix = file.getDisplayMatrix(width, height, buildLayoutOptions())
        val predictedItems = precomputeLayerDisplayInfos(matrix)
        refreshPredictedCompareData(predictedItems)
        if (includeActual) {
            val actualItems = collectActualLayerDisplayInfos(file)
            latestActualCompareItems = actualItems.toList()
            actualCompareText = buildLayerDisplayCompareText(actualItems, isActualSource = true)
            compareHeaderText = buildCompareHeaderText(hasActualData = true)
        }
    }

    /**
     * 基于 PAGView.getBounds(...) 递归读取真实渲染结果，作为对比基线。
     */
    private fun collectActualLayerDisplayInfos(file: PAGFile): List<LayerDisplayInfo> {
        val items = mutableListOf<LayerDisplayInfo>()
        // Empty until pagView is assigned, which the header reports as still waiting.
        if (!::pagView.isInitialized) return items
        collectActualLayerDisplayInfos(file, currentAssetName, 0, items)
        return items
    }

    private fun collectActualLayerDisplayInfos(
        composition: PAGComposition?,
        parentPath: String,
        depth: Int,
        items: MutableList<LayerDisplayInfo>
    ) {
        composition ?: return
        val count = composition.numChildren()
        for (index in 0 until count) {
            val layer = composition.getLayerAt(index) ?: continue
            val layerName = safeLayerName(layer.layerName(), layer.layerType(), index, depth)
            val path = "$parentPath/$layerName"
            // Bounds come from what PAGView rendered last, which is why applyCurrentMatrix flushes
            // and then defers this sampling.
            val bounds = pagView.getBounds(layer)
            val layerInfo = LayerDisplayInfo(
                path = path,
                layerName = layerName,
                depth = depth,
                layerType = layer.layerType(),
                displayBounds = RectF(bounds)
            )
            items += layerInfo
            if (layer is PAGComposition) {
                collectActualLayerDisplayInfos(layer, path, depth + 1, items)
            }
        }
    }

    /**
     * Same line format for both sources, with depth shown as "· " indentation, so the two panels
     * can be read side by side.
     */
    private fun buildLayerDisplayCompareText(items: List<LayerDisplayInfo>, isActualSource: Boolean): String {
        return buildString {
            append(if (isActualSource) "真实来源=PAGView.getBounds" else "预计算来源=PAGFile.getLayerDisplayBounds")
            append("\nasset=${currentAssetName}")
            append("\nprogress=${formatProgress(effectiveProgress())}")
            append("\nprogress来源=${progressSourceLabel()}")
            append("\n图层数=${items.size}")
            append("\n\n")
            if (items.isEmpty()) {
                append("当前没有图层数据。")
            } else {
                items.forEach { info ->
                    append(indent(info.depth))
                    append(info.layerName)
                    append(" · ")
                    append(layerTypeLabel(info.layerType))
                    append("\nsize=${formatNumber(info.displayBounds.width())} x ${formatNumber(info.displayBounds.height())} px")
                    append(" · rect=")
                    append(formatNumber(info.displayBounds.left))
                    append(", ")
                    append(formatNumber(info.displayBounds.top))
                    append(", ")
                    append(formatNumber(info.displayBounds.right))
                    append(", ")
                    append(formatNumber(info.displayBounds.bottom))
                    append("\n\n")
                }
            }
        }
    }

    private fun buildCompareHeaderText(hasActualData: Boolean): String {
        val progress = effectiveProgress()
        // An empty actual list is treated as no data, even after a sample, so the header keeps
        // saying "waiting".
        if (!hasActualData || latestActualCompareItems.isEmpty()) {
            return "比较结果：等待真实渲染 · progress=${formatProgress(progress)} · 来源=${progressSourceLabel()}"
        }
        // Layers are paired by path; duplicate paths collapse to the last entry. For example,
        // predicted {a,b,c} and actual {a,b,d}, with a close and b apart, give 一致=1, 差异=1, 仅预测=1,
        // 仅真实=1.
        val predictedMap = latestPredictedCompareItems.associateBy { it.path }
        val actualMap = latestActualCompareItems.associateBy { it.path }
        var matched = 0
        var differentSize = 0
        var onlyPredicted = 0
        var onlyActual = 0
        predictedMap.forEach { (path, predicted) ->
            val actual = actualMap[path]
            if (actual == null) {
                onlyPredicted++
            } else if (rectClose(predicted.displayBounds, actual.displayBounds)) {
                matched++
            } else {
                differentSize++
            }
        }
        actualMap.keys.forEach { path ->
            if (!predictedMap.containsKey(path)) onlyActual++
        }
        return "比较结果：一致=${matched} · 差异=${differentSize} · 仅预测=${onlyPredicted} · 仅真实=${onlyActual} · progress=${formatProgress(progress)} · 来源=${progressSourceLabel()}"
    }

    private fun rectClose(a: RectF?, b: RectF?): Boolean {
        // Two nulls count as equal; a single null never matches.
        if (a == null || b == null) return a === b
        // Each of the four edges must be within 0.5 px, so a rectangle shifted by 0.6 px counts as
        // a difference.
        return abs(a.left - b.left) <= 0.5f && abs(a.top - b.top) <= 0.5f && abs(a.right - b.right) <= 0.5f && abs(a.bottom - b.bottom) <= 0.5f
    }


    /**
     * 构造 PAG 图层统计文本，以树形结构展示每个图层的尺寸和位置。
     */
    fun buildLayerInfoText(): String {
        // Refreshes the predicted compare panel as a side effect, then builds this text from its
        // own fresh walk.
        refreshCompareDataSnapshot(includeActual = false)
        val file = currentFile
        // Without a file or a view the matrix stays null, which produces the "no data" message.
        val matrix = if (file != null && ::pagView.isInitialized) {
            file.getDisplayMatrix(pagView.width, pagView.height, buildLayoutOptions())
        } else null
        val items = precomputeLayerDisplayInfos(matrix)
        return buildString {
            if (items.isEmpty()) {
                append("当前没有可展示的图层预计算信息。")
            } else {
                append("共 ${items.size} 层")
                append("\n\n")
                items.forEach { info ->
                    append(indent(info.depth))
                    append(info.layerName)
                    append(" · ")
                    append(layerTypeLabel(info.layerType))
                    append("\n尺寸: ${formatNumber(info.displayBounds.width())} x ${formatNumber(info.displayBounds.height())} px")
                    append("\n位置: ${formatNumber(info.displayBounds.left)}, ${formatNumber(info.displayBounds.top)}, ${formatNumber(info.displayBounds.right)}, ${formatNumber(info.displayBounds.bottom)}")
                    append("\n\n")
                }
            }
        }
    }

    /**
     * 构建可编辑对象列表（文本/图片）。复用 PAGFile.getEditableTextDisplayBounds/getEditableImageDisplayBounds，
     * 在真实渲染尺寸下返回每个对象的裁剪后包围盒，用于点击高亮。
     */
    fun buildEditableEntries(): List<EditableEntry> {
        val file = currentFile ?: return emptyList()
        if (!::pagView.isInitialized) {
            return emptyList()
        }
        val width = pagView.width
        val height = pagView.height
        // Before layout there is no meaningful canvas, so the list stays empty.
        if (width <= 0 || height <= 0) {
            return emptyList()
        }
        refreshCompareDataSnapshot(includeActual = false)
        val options = buildLayoutOptions()
        val displayMatrix = file.getDisplayMatrix(width, height, options)
        val entries = mutableListOf<EditableEntry>()
        // Texts come first, then images; indices restart at 0 for each kind, so isText together
        // with index identifies an entry.
        appendEditableEntries(
            out = entries,
            count = file.numTexts(),
            isText = true,
            displayMatrix = displayMatrix
        )
        appendEditableEntries(
            out = entries,
            count = file.numImages(),
            isText = false,
            displayMatrix = displayMatrix
        )
        return entries
    }

    private fun appendEditableEntries(
        out: MutableList<EditableEntry>,
        count: Int,
        isText: Boolean,
        displayMatrix: Matrix
    ) {
        val file = currentFile ?: return
        for (index in 0 until count) {
            val boundsArray = if (isText) {
                file.getEditableTextDisplayBounds(index, displayMatrix, effectiveProgress())
            } else {
                file.getEditableImageDisplayBounds(index, displayMatrix, effectiveProgress())
            }
            val label = buildEditableSelectionLabel(isText, index)
            val size = summarizeEditableBounds(boundsArray)
            // Marked only when both the kind and the index match the current selection.
            val isSelected = selectedEditableIndex == index && selectedEditableIsText == isText
            val entry = EditableEntry(
                label = label,
                subtitle = "实例=${boundsArray?.size ?: 0} · $size",
                isText = isText,
                index = index,
                selected = isSelected
            )
            out += entry
        }
    }

    /**
     * 获取当前模板可编辑文本总数（即 numTexts）。
     */
    fun textEditableCount(): Int = currentFile?.numTexts() ?: 0

    /**
     * 获取当前模板可编辑图片总数（即 numImages）。
     */
    fun imageEditableCount(): Int = currentFile?.numImages() ?: 0

    /**
     * The overlay picks up the new selection in applyCurrentMatrix, which stops playback, seeks to
     * currentDebugProgress and does not resume.
     */
    fun selectEditableBounds(isText: Boolean, index: Int) {
        selectedEditableIsText = isText
        selectedEditableIndex = index
        selectedEditableLabel = buildEditableSelectionLabel(isText, index)
        applyCurrentMatrix(restartPlayback = false)
    }

    /**
     * Clears the highlight directly without recomputing the matrix, so the playback state is
     * untouched.
     */
    fun clearEditableSelection() {
        selectedEditableIndex = -1
        selectedEditableLabel = ""
        if (::overlay.isInitialized) {
            overlay.updateHighlight(emptyList(), "")
        }
        updateHudText("已清除高亮")
    }

    private fun buildEditableSelectionLabel(isText: Boolean, index: Int): String {
        val type = if (isText) "文本" else "图片"
        return "${type}#$index"
    }

    /**
     * Multiple instances are merged into one bounding box. For example, (0,0,10,10) and
     * (20,5,30,15) give "union=30.00x15.00 @(0.00, 0.00)".
     */
    private fun summarizeEditableBounds(boundsArray: Array<RectF>?): String {
        return when {
            boundsArray == null || boundsArray.isEmpty() -> "当前 progress 无显示区域"
            else -> {
                // Starts from a copy, because union modifies the rectangle it is called on.
                val rect = RectF(boundsArray.first())
                for (i in 1 until boundsArray.size) {
                    rect.union(boundsArray[i])
                }
                "union=${formatNumber(rect.width())}x${formatNumber(rect.height())} @(${formatNumber(rect.left)}, ${formatNumber(rect.top)})"
            }
        }
    }

    /**
     * 可编辑条目，用于控制中心列表展示。
     */
    data class EditableEntry(
        val label: String,
        val subtitle: String,
        val isText: Boolean,
        val index: Int,
        val selected: Boolean
    )

    fun buildControlCenterSummary(): String {
        val assetName = currentAssetName.ifEmpty { "未选资源" }
        val ratioText = formatRatio(currentRatioWidth)
        val anchorText = anchorLabel(currentAlignment)
        val progressText = formatProgress(effectiveProgress())
        val ruleLabel = currentRule?.label ?: "通用策略"
        return "$assetName · $ratioText:16 · $anchorText · progress=$progressText · $ruleLabel"
    }

    private fun buildCompactStatus(): String {
        val assetName = currentAssetName.ifEmpty { "未选资源" }
        val ratioText = formatRatio(currentRatioWidth)
        val anchorText = anchorLabel(currentAlignment)
        // 图层 shows visible/total from the last precompute.
        return "$assetName · $ratioText:16 · $anchorText · 图层=${lastVisibleLayerCount}/${lastLayerCount} · progress=${formatProgress(effectiveProgress())} · 正式API"
    }

    private fun buildCompactDetail(): String {
        return buildString {
            append("PAGFile预计算")
            append(" · ")
            append(currentRule?.label ?: "通用居中模板")
            if (selectedEditableLabel.isNotEmpty()) {
                append(" · 高亮=")
                append(selectedEditableLabel)
            }
            append(" · 来源=")
            append(progressSourceLabel())
            append(" · ")
            // Strips the prefixes so the detail line repeats only the values.
            append(cropInfo.replace("裁剪：", ""))
            append(" · ")
            append(matrixInfo.replace("矩阵：", ""))
        }
    }

    private fun updateHudText(suffix: String = "") {
        compactStatus = buildCompactStatus()
        // The optional suffix, such as a status message, is appended after the rebuilt detail.
        compactDetail = buildCompactDetail().let { detail ->
            if (suffix.isEmpty()) detail else "$detail · $suffix"
        }
    }

    fun copyCurrentConfig() {
        val assetName = currentAssetName
        val ratioText = formatRatio(currentRatioWidth)
        val anchorText = anchorLabel(currentAlignment)
        val progressText = formatProgress(effectiveProgress())
        val ruleLabel = currentRule?.label ?: "-"
        // matrixInfo and cropInfo are embedded with their Chinese prefixes intact.
        val summary = "asset=$assetName, ratio=$ratioText:16, anchor=$anchorText, progress=$progressText, rule=$ruleLabel, selection=${selectedEditableLabel.ifEmpty { "-" }}, matrix=$matrixInfo, crop=$cropInfo"
        // A failed cast yields null, and then setPrimaryClip is skipped.
        val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        manager?.setPrimaryClip(ClipData.newPlainText("pag-crop-config", summary))
        updateHudText("已复制当前配置到剪贴板")
    }

    /**
     * 重新播放当前内容，恢复到 0 进度后开始播放。
     */
    fun replay() {
        // Only the debug progress is reset; the progress source flag stays as it was, and the 0
        // value lets applyCurrentMatrix start playback.
        currentDebugProgress = 0.0
        applyCurrentMatrix(restartPlayback = true)
    }

    fun release() {
        if (::pagView.isInitialized) {
            // Any exception from freeing the cache is swallowed.
            runCatching { pagView.freeCache() }
        }
    }

    fun effectiveProgress(): Double {
        // Live progress is used only when the flag is set and the view exists; either source is
        // clamped to 0..1.
        return if (useCurrentRenderProgress && ::pagView.isInitialized) {
            pagView.getProgress().coerceIn(0.0, 1.0)
        } else {
            currentDebugProgress.coerceIn(0.0, 1.0)
        }
    }

    fun progressSourceLabel(): String {
        return if (useCurrentRenderProgress) "当前渲染" else "手动锁定"
    }

    // ===== Helpers =====

    private fun safeLayerName(name: String?, layerType: Int, index: Int, depth: Int): String {
        // Blank names get a fallback such as "Layer(type=4, index=2, depth=1)", which keeps paths
        // distinct among unnamed siblings.
        return if (name.isNullOrBlank()) {
            "Layer(type=$layerType, index=$index, depth=$depth)"
        } else {
            name
        }
    }

    fun formatRatio(ratioWidth: Float): String {
        // Whole numbers drop the decimal, so 9.0 gives "9" and 9.5 gives "9.5".
        return if (abs(ratioWidth - ratioWidth.roundToInt()) < 0.001f) {
            ratioWidth.roundToInt().toString()
        } else {
            ratioWidth.toString()
        }
    }

    fun formatProgress(progress: Double): String {
        // Locale.US keeps "." as the decimal separator on any device, with three decimals, for
        // example 0.25 gives "0.250".
        return String.format(Locale.US, "%.3f", progress)
    }

    private fun formatNumber(value: Float): String {
        // Two decimals, also forced to "." by Locale.US.
        return String.format(Locale.US, "%.2f", value)
    }

    /**
     * Depth 2 gives "· · "; depth 0 gives an empty string.
     */
    private fun indent(depth: Int): String {
        return buildString {
            repeat(depth) {
                append("· ")
            }
        }
    }

    private fun layerTypeLabel(layerType: Int): String {
        // Maps the integers returned by layerType() to names; any other value prints "Unknown".
        return when (layerType) {
            1 -> "Null"
            2 -> "Solid"
            3 -> "Text"
            4 -> "Shape"
            5 -> "Image"
            6 -> "PreCompose"
            else -> "Unknown"
        }
    }

    /**
     * Covers alignment codes 1 to 8; 0 and any other value read as centred.
     */
    fun anchorLabel(anchor: Int): String {
        return when (anchor) {
            1 -> "居左"
            2 -> "居右"
            3 -> "居上"
            4 -> "居下"
            5 -> "左上"
            6 -> "右上"
            7 -> "左下"
            8 -> "右下"
            else -> "居中"
        }
    }
}
