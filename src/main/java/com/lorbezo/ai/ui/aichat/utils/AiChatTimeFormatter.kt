package com.lorbezo.ai.ui.aichat.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * AI 对话页面时间格式化工具。
 */

/**
 * 消息列表显示"时间分隔"的默认间隔阈值（毫秒，300000L = 5 分钟）。
 *
 * - 两条连续消息之间的时间间隔小于 [AI_CHAT_TIME_SEPARATOR_THRESHOLD_MS]（默认 5 分钟），不显示时间分隔文本。
 * - 间隔大于等于阈值时，显示时间分隔文本，文本由 [formatChatTimeSeparator] 生成。
 */
const val AI_CHAT_TIME_SEPARATOR_THRESHOLD_MS: Long = 5 * 60 * 1000L

/**
 * 判断当前消息前是否需要插入时间分隔符。
 *
 * - 当前消息与上一条消息的时间差大于等于 [thresholdMs] 时需要显示时间分隔；
 * - 首条消息 [previousTimestamp] 传 `null`，此时总是需要显示时间分隔。
 *
 * @param previousTimestamp 上一条消息的创建时间戳（毫秒）；首条消息传 `null`.
 * @param currentTimestamp  当前消息的创建时间戳（毫秒）.
 * @param thresholdMs       分隔阈值，默认 [AI_CHAT_TIME_SEPARATOR_THRESHOLD_MS].
 */
fun shouldShowChatTimeSeparator(
    previousTimestamp: Long?,
    currentTimestamp: Long,
    thresholdMs: Long = AI_CHAT_TIME_SEPARATOR_THRESHOLD_MS,
): Boolean {
    if (previousTimestamp == null) return true
    // A gap of exactly the threshold counts: 300000 ms apart shows a separator and 299999 does
    // not. A negative gap never does.
    return (currentTimestamp - previousTimestamp) >= thresholdMs
}

/**
 * 将消息时间戳格式化为聊天时间分割线文本。
 *
 * 格式规则：
 * - 当天：只显示时间，如 `18:08`；
 * - 昨天：显示 `昨天 18:08`；
 * - 2 天前 ~ 6 天前：显示星期，如 `星期三 18:08`；
 * - 更早：显示日期，如 `3月5日 18:08`；跨年：显示完整日期，如 `2025年12月30日 18:08`。
 *
 * @param timestamp 消息时间戳（毫秒）.
 * @param now       当前时间戳（毫秒），默认取 `System.currentTimeMillis()`。
 * @param locale    日期格式化参考的地区，默认 [Locale.SIMPLIFIED_CHINESE]。
 * @param timeZone  日期格式化参考的时区，默认 [TimeZone.getDefault]。
 */
fun formatChatTimeSeparator(
    timestamp: Long,
    now: Long = System.currentTimeMillis(),
    locale: Locale = Locale.SIMPLIFIED_CHINESE,
    timeZone: TimeZone = TimeZone.getDefault(),
): String {
    val calendar = Calendar.getInstance(timeZone, locale)
    calendar.timeInMillis = now

    // Both calendars share timeZone and locale, so YEAR and DAY_OF_YEAR compare local calendar
    // dates.
    val msgCal = Calendar.getInstance(timeZone, locale).apply { timeInMillis = timestamp }
    val date = Date(timestamp)

    // Every formatter gets the same timeZone, because SimpleDateFormat otherwise uses the JVM
    // default. New instances are made per call, so no formatter state is shared.
    val timeFmt = SimpleDateFormat("HH:mm", locale).apply { this.timeZone = timeZone }
    val timeStr = timeFmt.format(date)

    // 跨年：完整日期
    if (calendar.get(Calendar.YEAR) != msgCal.get(Calendar.YEAR)) {
        // This is checked first because DAY_OF_YEAR restarts each year. A message from Dec 31
        // viewed on Jan 1 shows the full date, not 昨天.
        val fullFmt =
            SimpleDateFormat("yyyy年M月d日 HH:mm", locale).apply { this.timeZone = timeZone }
        return fullFmt.format(date)
    }

    // 当天差值（负数表示消息在未来，一律显示为当天）
    val dayDiff = calendar.get(Calendar.DAY_OF_YEAR) - msgCal.get(Calendar.DAY_OF_YEAR)
    // dayDiff counts calendar days, not 24-hour spans. A message at 23:59 yesterday viewed at
    // 00:01 gives dayDiff 1, so it shows 昨天.
    return when {
        dayDiff <= 0 -> timeStr
        dayDiff == 1 -> "昨天 $timeStr"
        dayDiff in 2..6 -> {
            val weekFmt = SimpleDateFormat("EEEE", locale).apply { this.timeZone = timeZone }
            "${weekFmt.format(date)} $timeStr"
        }

        else -> {
            val dateFmt =
                SimpleDateFormat("M月d日 HH:mm", locale).apply { this.timeZone = timeZone }
            dateFmt.format(date)
        }
    }
}
