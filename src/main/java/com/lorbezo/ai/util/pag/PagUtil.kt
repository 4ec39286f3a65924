/*
 * Turns subtitle and sticker descriptions into PAG layers inside a target composition, and renders
 * single PAG frames over bitmaps. buildPagComposition loads each sticker's PAG asset and sets its
 * timeline window. It fills the editable text from one of three sources (styled layer contents, a
 * plain content list, or the sticker's text), scales the file to the composition and inserts it.
 * composePagWithBitmap renders one frame offscreen through a per-thread renderer that keeps its
 * surface and overlay bitmap while the size stays the same, then draws that frame over a copy of
 * the source. Errors are logged; they skip a sticker or make the bitmap calls return null.
 */
package com.lorbezo.ai.util.pag

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import com.lorbezo.ai.bean.SubtitleInfo
import com.lorbezo.ai.bean.SubtitleLayerContent
import com.lorbezo.ai.util.LogUtil
import org.libpag.PAGComposition
import org.libpag.PAGFile
import org.libpag.PAGPlayer
import org.libpag.PAGSurface
import org.libpag.PAGText
import org.libpag.PAGTextLayer
import kotlin.math.max

object PagUtil {

    /**
     * One renderer per thread, so the PAGPlayer, offscreen surface and overlay bitmap it holds are
     * reused only by calls on the thread that created them.
     */
    private val offscreenRenderer = ThreadLocal<OffscreenRenderer>()
    /**
     * Name of the text layer whose style is read as the template for highlighted ranges in
     * applyHighlights.
     */
    private const val HIGHLIGHT_LAYER_NAME = "__highlight__"
    const val TAG = "pagutil"

    fun buildPagComposition(
        context: Context,
        stickers: List<SubtitleInfo>?,
        pagComposition: PAGComposition,
        subtitleColor: Int? = null
    ) {
        LogUtil.i(TAG, stickers.toString())
        val matrix = Matrix()
        stickers?.forEachIndexed { index, sticker ->
            try {
                LogUtil.i(TAG, "处理 buildPagComposition--111->${sticker.text} ${sticker.pag_name} ${sticker.isStyle}")
                val pagFile = PAGFile.Load(context.assets, sticker.pag_name)
                LogUtil.i(TAG, "1111file--->${pagFile.hashCode()}")
                // A missing asset skips only this sticker; the try block also keeps one failing
                // sticker from stopping the others.
                if (pagFile == null) return@forEachIndexed
                // The sticker's start_time and end_time become a window based on the file's frame
                // rate, and its startUs and durationUs set when and how long this file plays
                // inside the composition.
                val timelineWindow = PagTimelineMath.alignWindowAtOrAfter(
                    sticker.start_time,
                    sticker.end_time,
                    pagFile.frameRate(),
                )
                pagFile.setStartTime(timelineWindow.startUs)
                pagFile.setDuration(timelineWindow.durationUs)
                // Empty lists count as absent. layerContents takes priority over contents, and
                // sticker.text is used only when both are absent.
                val layerContents = sticker.layerContents?.takeIf { it.isNotEmpty() }
                val contents = sticker.contents?.takeIf { it.isNotEmpty() }

                if (layerContents != null) {
                    val highlightTemplateLayer = findTextLayerByName(
                        pagComposition = pagFile,
                        layerName = HIGHLIGHT_LAYER_NAME,
                    )
                    // The template style is read once per file, before any text is replaced, so
                    // every layer's highlights copy the template layer's style as loaded.
                    val preservedHighlightPreset = highlightTemplateLayer?.let { templateLayer ->
                        pagFile.getTextStylePreset(templateLayer, 0.5, true)
                    }

                    layerContents.forEachIndexed { index, layerContent ->
                        try {
                            // Here index is the inner loop's index, which shadows the sticker
                            // index and selects the editable text slot.
                            pagFile.getTextData(index)?.let { textData ->
                                val plainText = layerContent.text.orEmpty()
                                // 先改文本，再对高亮段落按真实文本区间设置样式。
                                textData.text = plainText
                                // Existing style runs are cleared so that only the highlight
                                // ranges applied next style the new text.
                                textData.characterStyleRuns = emptyArray()
                                textData.paragraphStyleRuns = emptyArray()
                                applyHighlights(
                                    textData = textData,
                                    layerContent = layerContent,
                                    styleSource = preservedHighlightPreset,
                                )
                                replaceEditableText(pagFile, index, textData)
                            }
                        } catch (e: Exception) {
                            LogUtil.e(TAG, "layerContents解析失败 index=$index: ${e.message}")
                        }
                    }
                } else if (contents != null) {
                    // 使用文本列表方式
                    contents.forEachIndexed { index, content ->
                        try {
                            pagFile.getTextData(index).apply {
                                text = content
                            }.also { textData ->
                                LogUtil.i(TAG, "处理花字 ${textData.text}---->${pagFile.duration()}")
                                pagFile.replaceText(index, textData)
                            }
                        } catch (e: Exception) {
                            LogUtil.e(TAG, "花字解析失败---》${e.message}")
                        }
                    }
                }
                if (layerContents != null || contents != null) {
                    // Time-stretch mode is 1 only when the asset name's first "Ani<digits>" match
                    // has a number in 273..280. For example "Ani275" gives 1, while "Ani12" or no
                    // match gives 0. This runs only when text came from one of the lists.
                    val regex = Regex("Ani(\\d+)")
                    val matchResult = regex.find(sticker.pag_name ?: "")
                    val aniNumber = matchResult?.groupValues?.getOrNull(1)?.toIntOrNull()
                    pagFile.setTimeStretchMode(if (aniNumber != null && aniNumber in 273..280) 1 else 0)
                }
                if (layerContents == null && contents == null) {
                    // If the text contains three spaces and splits into exactly two parts, those
                    // parts fill editable slots 0 and 1. For example "A   B" gives ["A","B"], but
                    // "A   B   C" gives three parts and changes nothing. Otherwise only non-style
                    // stickers write the whole text into slot 0, with subtitleColor as fill when
                    // given.
                    sticker.text?.let { text ->
                        if (text.contains("   ")) {
                            text.split("   ").takeIf { it.isNotEmpty() && it.size == 2 }?.let {
                                it.forEachIndexed { index, s ->
                                    LogUtil.i(TAG, "处理标题 buildPagComposition--222->${index}---->$s")
                                    pagFile.getTextData(index).apply {
                                        this.text = s
                                    }.also { pagFile.replaceText(index, it) }
                                }
                            }
                        } else if (!sticker.isStyle) {
                            LogUtil.i(TAG, "处理字幕 text:$text pagName:${sticker.pag_name}")
                            pagFile.getTextData(0).apply {
                                this.text = text
                                if (subtitleColor != null) {
                                    this.fillColor = subtitleColor
                                }
                            }.also { pagFile.replaceText(0, it) }
                        }
                    }
                }
                // Each axis is scaled on its own to fill the composition. For example, a 720x1280
                // file in a 1080x1920 composition gets 1.5 on both axes, and a 1080x1080 file gets
                // 1.0 by 1.78.
                val scaleY: Float = pagComposition.height().toFloat() / pagFile.height()
                val scaleX: Float = pagComposition.width().toFloat() / pagFile.width()
                LogUtil.i(TAG, "pagComposition---->${pagComposition.height()}---->${pagComposition.width()}---->")
                matrix.setScale(scaleX, scaleY)
                pagFile.setMatrix(matrix)
                LogUtil.i(TAG, "2222file--->${pagFile.hashCode()}")

                // The file is inserted at the sticker's position in the list.
                pagComposition.addLayerAt(pagFile, index)

            } catch (e: Exception) {
                LogUtil.e(TAG, "dealPagException---->${e.message}")
            }
        }
    }

    // 将 layerContent 的高亮信息快照到 textData 上。
    private fun applyHighlights(
        textData: PAGText,
        layerContent: SubtitleLayerContent,
        styleSource: PAGText?,
    ) {
        // Highlight ranges are found by searching fullText in style order, each search starting
        // after the previous match, so repeated words map to successive occurrences. For example,
        // "go go now" with styles "go","go" yields ranges starting at 0 and 3. The method does
        // nothing without a template, text or preset.
        if (styleSource == null) return
        val fullText = layerContent.text.orEmpty()
        if (fullText.isEmpty()) return
        val stylePreset = styleSource.extractStylePreset() ?: return
        // Background color and alpha are turned off on the preset before use, so highlighted
        // ranges take the template's other character styling but not its background.
        stylePreset.characterStyle?.apply {
            hasBackgroundColor = false
            hasBackgroundAlpha = false
            backgroundAlpha = 0
        }

        var searchStartIndex = 0
        layerContent.styles.orEmpty().forEach { subtitleLayerStyle ->
            val highlightText = subtitleLayerStyle.text.orEmpty()
            if (highlightText.isEmpty()) return@forEach
            val startIndex = fullText.indexOf(highlightText, searchStartIndex)
            // Only highlighted styles log a missing match. The cursor stays put, so later styles
            // still search from the same place.
            if (startIndex < 0) {
                if (subtitleLayerStyle.highlight != null) {
                    LogUtil.e(TAG, "未在图层文本中找到高亮内容: $highlightText")
                }
                return@forEach
            }
            if (subtitleLayerStyle.highlight != null) {
                // Styles without a highlight are not applied but still advance the cursor, so they
                // reserve their part of the text.
                textData.applyTextStylePreset(stylePreset, startIndex, highlightText.length)
            }
            searchStartIndex = startIndex + highlightText.length
        }
    }

    /**
     * Replacement goes through the matching text layer, found anywhere in nested compositions, and
     * falls back to the file's editable index when no layer matches.
     */
    private fun replaceEditableText(file: PAGFile, editableIndex: Int, textData: PAGText) {
        val textLayer = findTextLayerByEditableIndex(file, editableIndex)
        if (textLayer != null) {
            // 能定位到文本图层时直接替换图层内容。
            textLayer.replaceText(textData)
        } else {
            file.replaceText(editableIndex, textData)
        }
    }

    private fun findTextLayerByEditableIndex(
        pagComposition: PAGComposition,
        editableIndex: Int,
    ): PAGTextLayer? {
        // Depth-first search in child order that returns the first text layer with the given
        // editable index, or null if none matches.
        for (index in 0 until pagComposition.numChildren()) {
            when (val layer = pagComposition.getLayerAt(index)) {
                is PAGTextLayer -> {
                    if (layer.editableIndex() == editableIndex) {
                        return layer
                    }
                }
                is PAGComposition -> {
                    findTextLayerByEditableIndex(layer, editableIndex)?.let { return it }
                }
            }
        }
        return null
    }

    private fun findTextLayerByName(
        pagComposition: PAGComposition,
        layerName: String,
    ): PAGTextLayer? {
        // Same depth-first search as above, but it matches on the layer name, and the first match
        // in child order wins.
        for (index in 0 until pagComposition.numChildren()) {
            when (val layer = pagComposition.getLayerAt(index)) {
                is PAGTextLayer -> {
                    if (layer.layerName() == layerName) {
                        return layer
                    }
                }
                is PAGComposition -> {
                    findTextLayerByName(layer, layerName)?.let { return it }
                }
            }
        }
        return null
    }

    fun toSubtitleInfo(
        text: String,
        title: String,
        duration: Long,
        pagName: String?,
    ): SubtitleInfo {
        // The result spans 0 to duration and uses title as its text and pagName as its asset; the
        // first constructor argument is passed as null.
        return SubtitleInfo(
            null,
            text = title,
            start_time = 0L,
            end_time = duration,
            pag_name = pagName,
        )
    }

    /**
     * Holds one player bound to an offscreen surface plus an overlay bitmap. Both are rebuilt only
     * when a different size is requested.
     */
    private class OffscreenRenderer {
        val player: PAGPlayer = PAGPlayer()
        private var surface: PAGSurface? = null
        private var surfaceWidth: Int = 0
        private var surfaceHeight: Int = 0
        private var overlayBitmap: Bitmap? = null

        /**
         * The cached surface is returned when the size matches. Otherwise a new one is made and
         * bound to the player. If creation returns null, surface stays null, the caller gets null,
         * and the next call tries again.
         */
        fun ensureSurface(width: Int, height: Int): PAGSurface? {
            val currentSurface = surface
            if (currentSurface != null && surfaceWidth == width && surfaceHeight == height) {
                return currentSurface
            }

            // A failure while releasing is ignored so a new surface can still be created.
            runCatching { currentSurface?.release() }
            surface = null

            return PAGSurface.MakeOffscreen(width, height)?.also { newSurface ->
                surface = newSurface
                surfaceWidth = width
                surfaceHeight = height
                player.setSurface(newSurface)
            }
        }

        /**
         * The bitmap is reused only if it has the same size, is ARGB_8888 and is not recycled;
         * otherwise the old one is recycled and replaced. A density of 0 leaves the bitmap's
         * density unchanged.
         */
        fun obtainOverlay(width: Int, height: Int, density: Int): Bitmap {
            val currentBitmap = overlayBitmap
            if (
                currentBitmap != null &&
                currentBitmap.width == width &&
                currentBitmap.height == height &&
                currentBitmap.config == Bitmap.Config.ARGB_8888 &&
                !currentBitmap.isRecycled
            ) {
                if (density != 0) {
                    currentBitmap.density = density
                }
                return currentBitmap
            }

            runCatching { currentBitmap?.recycle() }
            return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { bitmap ->
                if (density != 0) {
                    bitmap.density = density
                }
                overlayBitmap = bitmap
            }
        }
    }

    /**
     * 分步合成：将PAG叠加到背景图上
     */
    fun composePagWithBitmap(
        pagFile: PAGFile,
        source: Bitmap,
        progress: Double = 0.0
    ): Bitmap? {
        // The frame at progress is drawn on top of the source. Rendering is done at 2x and then
        // filtered down when the file is upscaled by more than 5% on some axis and the source has
        // at most 2,000,000 pixels. For example, a 540x960 file on a 720x1280 source has scale
        // 1.33 and 921,600 pixels, so it renders at 1440x2560. On a 1080x1920 source (2,073,600
        // pixels) it renders at 1x.
        return try {
            val screenW = source.width
            val screenH = source.height
            val density = source.density
            val scaleX = screenW.toFloat() / pagFile.width().toFloat()
            val scaleY = screenH.toFloat() / pagFile.height().toFloat()
            val scale = max(scaleX, scaleY)
            val useSuperSample = scale > 1.05f && screenW.toLong() * screenH.toLong() <= 2_000_000L
            val renderScale = if (useSuperSample) 2 else 1
            val renderW = screenW * renderScale
            val renderH = screenH * renderScale
            val matrix = Matrix()
            matrix.setScale(
                renderW.toFloat() / pagFile.width().toFloat(),
                renderH.toFloat() / pagFile.height().toFloat(),
            )
            // This replaces any matrix set on pagFile earlier, including the one set by
            // buildPagComposition.
            pagFile.setMatrix(matrix)
            val renderer = offscreenRenderer()
            val surface = renderer.ensureSurface(renderW, renderH) ?: return null

            // Composition and progress are set on every call because the player is shared by all
            // calls on this thread. flush draws into the surface before its pixels are copied.
            renderer.player.setComposition(pagFile)
            renderer.player.setProgress(progress)
            renderer.player.flush()

            // The overlay is reused across calls, but the result bitmap below is new each time, so
            // callers never receive the shared overlay.
            val transparentOverlay = renderer.obtainOverlay(renderW, renderH, density)
            surface.copyPixelsTo(transparentOverlay)

            val resultBitmap = Bitmap.createBitmap(screenW, screenH, Bitmap.Config.ARGB_8888)
            if (density != 0) {
                resultBitmap.density = density
            }
            val canvas = Canvas(resultBitmap)
            canvas.drawBitmap(source, 0f, 0f, null)
            if (renderScale == 1) {
                canvas.drawBitmap(transparentOverlay, 0f, 0f, null)
            } else {
                // This path is used only when rendering at 2x. Bitmap filtering smooths the
                // downscale into the source-sized rectangle.
                val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                canvas.drawBitmap(
                    transparentOverlay,
                    Rect(0, 0, transparentOverlay.width, transparentOverlay.height),
                    Rect(0, 0, screenW, screenH),
                    paint,
                )
            }

            resultBitmap
        } catch (e: Exception) {
            LogUtil.e(TAG, "composePagWithBitmap error: ${e.message}")
            null
        }
    }

    /**
     * 便捷方法：直接从资源路径合成PAG到背景图上
     */
    fun composePagWithBitmap(
        context: Context,
        pagAssetPath: String,
        source: Bitmap,
        progress: Double = 0.0
    ): Bitmap? {
        // Loads the asset and passes it to the overload above. A missing file or a load exception
        // returns null.
        return try {
            val pagFile = PAGFile.Load(context.assets, pagAssetPath)
            if (pagFile == null) {
                LogUtil.e(TAG, "composePagWithBitmap pagFile is null, path: $pagAssetPath")
                return null
            }
            composePagWithBitmap(pagFile, source, progress)
        } catch (e: Exception) {
            LogUtil.e(TAG, "composePagWithBitmap load error: ${e.message}")
            null
        }
    }

    /**
     * The renderer is created on first use in each thread and reused by later calls on that
     * thread.
     */
    private fun offscreenRenderer(): OffscreenRenderer {
        return offscreenRenderer.get() ?: OffscreenRenderer().also { renderer ->
            offscreenRenderer.set(renderer)
        }
    }
}
