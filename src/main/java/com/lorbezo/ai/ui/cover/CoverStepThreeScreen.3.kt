package com.lorbezo.ai.ui.cover

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import com.google.gson.Gson
import com.lorbezo.ai.bean.PersonalCard
import com.lorbezo.ai.bean.ScriptBean
import com.lorbezo.ai.ui.cover.effect.CoverPortraitEffect
import com.lorbezo.ai.util.MMKVUtils
import com.lorbezo.ai.util.VideoUtil
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.libpag.PAGFile

/**
 * With a single thread, saves run one at a time in the order they were submitted.
 */
private val coverSaveExecutor: ExecutorService by lazy { Executors.newSingleThreadExecutor() }

private val TAGS_FIELD_REGEX = Regex("^tags\\[(\\d+)]\$")

private val CATEGORIES_FIELD_REGEX = Regex("^categories\\[(\\d+)]\$")

// Matches "title"/"subtitle" with an optional "(start,end)", "(start:end)" or "(start)" slice.
private val COVER_TITLE_FIELD_REGEX = Regex(
    pattern = "^(title|subtitle)(?:\\(\\s*(?:(\\d*)\\s*[,:]\\s*(\\d*)|(\\d+))\\s*\\))?\$",
    option = RegexOption.IGNORE_CASE
)

private fun CoverPortraitEffect.displayLabel(): String {
    if (this is CoverPortraitEffect.PersonFront) {
        return personFrontEffectOptions.firstOrNull { it.effect::class.java == this::class.java }?.label
            ?: "人物在后"
    }
    return "人物在后"
}

private fun applyPagTexts(
    file: PAGFile,
    configs: List<CoverConfig>,
    texts: List<String>
) {
    if (configs.isEmpty()) {
        return
    }
    // Texts are matched by list position, not by pagIndex, so image configs still use up an index.
    // A missing entry writes "" and blanks that layer.
    configs.forEachIndexed { index, config ->
        if (isImageConfig(config)) {
            return@forEachIndexed
        }
        val pagIndex = config.pagIndex ?: return@forEachIndexed
        val value = texts.getOrElse(index) { "" }
        // A failure on one layer is swallowed so the remaining layers are still replaced.
        try {
            val textDocument = file.getTextData(pagIndex) ?: return@forEachIndexed
            textDocument.text = value
            file.replaceText(pagIndex, textDocument)
        } catch (e: Exception) {
            // ignore
        }
    }
}

/**
 * Group 2 and 3 hold the two sides of a "start,end" slice and group 4 the lone "(start)" form. So
 * "title(2,5)" gives 2..5, "title(,3)" gives null..3, and "title(4)" gives 4..null. "title()" does
 * not match the regex, so it returns null.
 */
private fun parseCoverTitleField(fieldName: String): CoverTitleField? {
    val normalized = fieldName.trim()
    val matchResult = COVER_TITLE_FIELD_REGEX.matchEntire(normalized) ?: return null
    val isTitle = matchResult.groupValues[1].equals("title", ignoreCase = true)
    val firstOpen = matchResult.groupValues.getOrElse(2) { "" }
    val middleOpen = matchResult.groupValues.getOrElse(3) { "" }
    val onlyClose = matchResult.groupValues.getOrElse(4) { "" }
    val start: Int?
    val end: Int?
    when {
        onlyClose.isNotEmpty() -> {
            val startValue = onlyClose.toIntOrNull()
            start = startValue
            end = null
        }
        // This covers "title(,)" and the bare "title", which both leave the text unsliced.
        firstOpen.isEmpty() && middleOpen.isEmpty() -> {
            start = null
            end = null
        }
        else -> {
            val startValue = if (firstOpen.isEmpty()) null else firstOpen.toIntOrNull()
            val endValue = if (middleOpen.isEmpty()) null else middleOpen.toIntOrNull()
            start = startValue
            end = endValue
        }
    }
    return CoverTitleField(
        isTitle = isTitle,
        start = start,
        end = end
    )
}

private fun isTitleCoverField(fieldName: String?): Boolean {
    val parsedField = parseCoverTitleField(fieldName.orEmpty()) ?: return false
    return parsedField.isTitle
}

/**
 * Out-of-range values are clamped rather than thrown. For "Hello", (1,3) gives "el" and (9) gives
 * "Hello" unchanged. (3,1) gives "", which callers replace with a default.
 */
private fun sliceCoverText(
    text: String,
    start: Int?,
    end: Int?
): String {
    if (text.isEmpty() || (start == null && end == null)) {
        return text
    }
    val length = text.length
    val safeStart = (start ?: 0).coerceAtLeast(0)
    if (safeStart >= length) {
        return text
    }
    val safeEnd = (end ?: length).coerceAtMost(length).coerceAtLeast(safeStart)
    return text.substring(safeStart, safeEnd)
}

private fun resolveInitialCoverText(
    config: CoverConfig,
    pagDefaultText: String,
    scriptBean: ScriptBean?,
    userNickname: String
): String {
    // Starting from an empty raw value makes the initial text come entirely from the fallback
    // chain.
    val rawBeforeInjection = ""
    return resolveAppliedCoverText(
        config = config,
        rawValue = rawBeforeInjection,
        pagDefaultText = pagDefaultText,
        scriptBean = scriptBean,
        userNickname = userNickname
    )
}

/**
 * Precedence: the trimmed raw value first, then a script tag or category by index, then a sliced
 * title or subtitle, then the nickname for "name". After that comes the config default and last
 * the PAG layer's own text.
 */
private fun resolveAppliedCoverText(
    config: CoverConfig,
    rawValue: String,
    pagDefaultText: String,
    scriptBean: ScriptBean?,
    userNickname: String
): String {
    val fieldName = config.fieldName.orEmpty()
    val configDefaultValue = config.defaultValue.orEmpty()
    val rawTrim = rawValue.trim()
    // Only title fields lose one trailing ASCII or full-width comma. "A,," becomes "A,".
    val normalizedRawTrim = if (isTitleCoverField(fieldName)) {
        removeTrailingCommaOnce(rawTrim)
    } else {
        rawTrim
    }
    if (normalizedRawTrim.isNotEmpty()) {
        return normalizedRawTrim
    }

    val scriptTitle = scriptBean?.title.orEmpty().trim()
    val scriptSubTitle = scriptBean?.subTitle.orEmpty().trim()
    val userName = userNickname.trim()

    val tagIndex = TAGS_FIELD_REGEX.find(fieldName)?.groupValues?.getOrNull(1)?.toIntOrNull()
    if (tagIndex != null) {
        val tagValue = scriptBean?.tags?.getOrNull(tagIndex).orEmpty().trim()
        if (tagValue.isNotEmpty()) {
            return tagValue
        }
        return configDefaultValue.ifEmpty { pagDefaultText }
    }

    val categoryIndex = CATEGORIES_FIELD_REGEX.find(fieldName)?.groupValues?.getOrNull(1)?.toIntOrNull()
    if (categoryIndex != null) {
        val categoryValue = scriptBean?.categories?.getOrNull(categoryIndex).orEmpty().trim()
        if (categoryValue.isNotEmpty()) {
            return categoryValue
        }
        return configDefaultValue.ifEmpty { pagDefaultText }
    }

    val parsedTitleField = parseCoverTitleField(fieldName)
    if (parsedTitleField != null) {
        return if (parsedTitleField.isTitle) {
            val normalizedTitle = removeTrailingCommaOnce(scriptTitle)
            val normalizedDefaultValue = removeTrailingCommaOnce(configDefaultValue)
            val normalizedPagDefaultText = removeTrailingCommaOnce(pagDefaultText)
            sliceCoverText(
                text = normalizedTitle,
                start = parsedTitleField.start,
                end = parsedTitleField.end
            ).ifEmpty {
                normalizedDefaultValue.ifEmpty { normalizedPagDefaultText }
            }
        } else {
            sliceCoverText(
                text = scriptSubTitle,
                start = parsedTitleField.start,
                end = parsedTitleField.end
            ).ifEmpty {
                configDefaultValue.ifEmpty { pagDefaultText }
            }
        }
    }

    return when (fieldName.lowercase()) {
        "name" -> userName.ifEmpty { configDefaultValue.ifEmpty { pagDefaultText } }
        else -> configDefaultValue.ifEmpty { pagDefaultText }
    }
}

private fun readPersistedUserNickname(): String {
    val personCardInfo = MMKVUtils.getString("person_card_info", "") ?: ""
    if (personCardInfo.isEmpty()) {
        return ""
    }
    // A malformed stored card gives an empty nickname instead of throwing.
    return try {
        Gson().fromJson(personCardInfo, PersonalCard::class.java)?.name.orEmpty()
    } catch (_: Exception) {
        ""
    }
}

private fun removeTrailingCommaOnce(value: String): String {
    if (value.isEmpty()) {
        return value
    }
    val lastChar = value.last()
    return when (lastChar) {
        ',', '，' -> value.dropLast(1)
        else -> value
    }
}

private fun createVideoCoverBitmap(
    sourceBitmap: Bitmap,
    videoPath: String?
): Bitmap {
    // The early returns hand back the same source instance instead of a new bitmap.
    if (videoPath.isNullOrEmpty()) {
        return sourceBitmap
    }
    val displaySize = VideoUtil.getVideoDisplaySize(videoPath) ?: return sourceBitmap
    val videoWidth = displaySize.first
    val videoHeight = displaySize.second
    if (videoWidth <= 0 || videoHeight <= 0) {
        return sourceBitmap
    }
    if (sourceBitmap.width == videoWidth && sourceBitmap.height == videoHeight) {
        return sourceBitmap
    }

    // This letterboxes onto a black canvas the size of the video. For a 1000x1000 source and a
    // 1920x1080 video, scale = min(1.92, 1.08) = 1.08, giving 1080x1080 drawn at left 420, top 0.
    val scale = minOf(
        videoWidth.toFloat() / sourceBitmap.width.toFloat(),
        videoHeight.toFloat() / sourceBitmap.height.toFloat()
    )
    // The minimum of 1 stops createScaledBitmap from getting a zero size for extreme aspect
    // ratios.
    val scaledWidth = (sourceBitmap.width * scale).toInt().coerceAtLeast(1)
    val scaledHeight = (sourceBitmap.height * scale).toInt().coerceAtLeast(1)

    val scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, scaledWidth, scaledHeight, true)
    val resultBitmap = Bitmap.createBitmap(
        videoWidth,
        videoHeight,
        sourceBitmap.config ?: Bitmap.Config.ARGB_8888
    )
    val canvas = Canvas(resultBitmap)
    canvas.drawColor(Color.BLACK)
    val left = (videoWidth - scaledWidth) / 2f
    val top = (videoHeight - scaledHeight) / 2f
    canvas.drawBitmap(scaledBitmap, left, top, null)
    return resultBitmap
}
