/*
 * Filters log calls against a global threshold and on/off switch, then hands them to
 * android.util.Log. The public level methods forward to private log overloads, which check
 * logLevel and logEnabled (both set by init) before calling printLog. printLog splits text longer
 * than MAX_LENGTH into numbered chunks before the per-level Log call. Overloads without a tag
 * build one from the caller's stack frame, and json pretty-prints object or array text before
 * logging it at DEBUG.
 */
package com.lorbezo.ai.util

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * 增强版日志工具类
 */
object LogUtil {

    // 日志级别定义
    enum class LogLevel(val value: Int) {
        /**
         * A message is printed when its value is at least the configured threshold's value, so
         * init(NONE) silences every level because no call logs at value 6.
         */
        VERBOSE(1), DEBUG(2), INFO(3), WARN(4), ERROR(5), NONE(6)
    }

    private const val DEFAULT_TAG = "AppLog"
    /**
     * Messages up to this many characters print as one entry, and longer ones are cut into pieces
     * of this size.
     */
    private const val MAX_LENGTH = 4000  // 单段日志最大长度（字符数）

    // 默认配置
    private var logLevel = LogLevel.VERBOSE
    /**
     * When false, every public method returns before doing any formatting, whatever the level.
     */
    private var logEnabled = true

    /**
     * 初始化日志配置
     */
    fun init(
        level: LogLevel = LogLevel.VERBOSE,
        enabled: Boolean = true
    ) {
        // Calling init is optional, because the fields already default to VERBOSE and enabled.
        logLevel = level
        logEnabled = enabled
    }

    // 各级别的便捷方法
    fun v(message: String) = log(LogLevel.VERBOSE, message)
    fun v(tag: String, message: String) = log(LogLevel.VERBOSE, tag, message)

    fun d(message: String) = log(LogLevel.DEBUG, message)
    fun d(tag: String, message: String) = log(LogLevel.DEBUG, tag, message)

    fun i(message: String) = log(LogLevel.INFO, message)
    fun i(tag: String, message: String) = log(LogLevel.INFO, tag, message)

    fun w(message: String) = log(LogLevel.WARN, message)
    fun w(tag: String, message: String) = log(LogLevel.WARN, tag, message)
    fun w(throwable: Throwable) = log(LogLevel.WARN, throwable)
    fun w(tag: String, throwable: Throwable) = log(LogLevel.WARN, tag, throwable)
    fun w(tag: String, message: String, throwable: Throwable) =
        log(LogLevel.WARN, tag, message, throwable)

    fun e(message: String) = log(LogLevel.ERROR, message)
    fun e(tag: String, message: String) = log(LogLevel.ERROR, tag, message)
    fun e(throwable: Throwable) = log(LogLevel.ERROR, throwable)
    fun e(tag: String, throwable: Throwable) = log(LogLevel.ERROR, tag, throwable)
    fun e(tag: String, message: String, throwable: Throwable) =
        log(LogLevel.ERROR, tag, message, throwable)

    /**
     * 专门用于打印JSON格式的日志
     */
    fun json(json: String) = json(DEFAULT_TAG, json)
    fun json(tag: String, json: String) {
        // Returns early when the threshold is INFO or higher, so the parsing work is skipped when
        // the DEBUG output would be dropped anyway.
        if (!logEnabled || logLevel.value > LogLevel.DEBUG.value) return

        val formattedJson = try {
            when {
                // The prefix test is done on the raw text, so leading whitespace falls through to
                // the else branch. Any parse error logs the input unchanged, and toString(4)
                // indents nested entries by four spaces.
                json.startsWith("{") -> JSONObject(json).toString(4)
                json.startsWith("[") -> JSONArray(json).toString(4)
                else -> json
            }
        } catch (e: Exception) {
            json
        }

        log(LogLevel.DEBUG, tag, formattedJson)
    }

    /**
     * 核心日志处理方法
     */
    private fun log(level: LogLevel, message: String) {
        // For example, with logLevel WARN (4), an INFO call (3) returns here, while an ERROR call
        // (5) passes.
        if (!logEnabled || level.value < logLevel.value) return
        // The tag is resolved inside LogUtil, so the stack walk has to skip this object's own
        // frames to reach the caller.
        printLog(level, generateTag(getStackTraceElement()), message)
    }

    private fun log(level: LogLevel, tag: String, message: String) {
        if (!logEnabled || level.value < logLevel.value) return
        printLog(level, tag, message)
    }

    private fun log(level: LogLevel, throwable: Throwable) {
        if (!logEnabled || level.value < logLevel.value) return
        printLog(level, generateTag(getStackTraceElement()), Log.getStackTraceString(throwable))
    }

    private fun log(level: LogLevel, tag: String, throwable: Throwable) {
        if (!logEnabled || level.value < logLevel.value) return
        printLog(level, tag, Log.getStackTraceString(throwable))
    }

    private fun log(level: LogLevel, tag: String, message: String, throwable: Throwable) {
        if (!logEnabled || level.value < logLevel.value) return
        // The message comes first, then a newline, then the full stack trace text.
        printLog(level, tag, "$message\n${Log.getStackTraceString(throwable)}")
    }

    /**
     * 日志打印处理（支持分段打印）
     */
    private fun printLog(level: LogLevel, tag: String, message: String) {
        if (message.length <= MAX_LENGTH) {
            printSingleLog(level, tag, message)
        } else {
            // 分段打印
            val parts = message.length / MAX_LENGTH + if (message.length % MAX_LENGTH != 0) 1 else 0
            for (i in 0 until parts) {
                val start = i * MAX_LENGTH
                val end = if ((i + 1) * MAX_LENGTH < message.length) {
                    (i + 1) * MAX_LENGTH
                } else {
                    message.length
                }
                val chunk = message.substring(start, end)
                // The "Chunk i/n" header is added on top of the slice, so each printed entry is a
                // little longer than MAX_LENGTH.
                printSingleLog(level, tag, "Chunk ${i + 1}/$parts:\n$chunk")
            }
        }
    }

    /**
     * 实际执行日志打印
     */
    private fun printSingleLog(level: LogLevel, tag: String, message: String) {
        when (level) {
            LogLevel.VERBOSE -> Log.v(tag, message)
            LogLevel.DEBUG -> Log.d(tag, message)
            LogLevel.INFO -> Log.i(tag, message)
            LogLevel.WARN -> Log.w(tag, message)
            LogLevel.ERROR -> Log.e(tag, message)
            else -> {}
        }
    }

    /**
     * 生成自定义TAG
     */
    private fun generateTag(element: StackTraceElement): String {
        val tag = "pew${Thread.currentThread().name}-${
            element.fileName.substringBeforeLast('.')
        }.${element.methodName}(${element.lineNumber})"
        return tag
    }

    /**
     * 获取调用者的StackTraceElement
     */
    private fun getStackTraceElement(): StackTraceElement {
        val stackTrace = Thread.currentThread().stackTrace
        var targetIndex = -1

        // 跳过本类及系统类的堆栈帧
        for (i in stackTrace.indices) {
            val element = stackTrace[i]
            // Skips this object's frames and any class whose name starts with java.lang or
            // dalvik.system, so the first remaining frame is taken as the caller.
            if (element.className != LogUtil::class.java.name &&
                !element.className.startsWith("java.lang") &&
                !element.className.startsWith("dalvik.system")  // 过滤系统类
            ) {
                targetIndex = i
                break
            }
        }

        // If every frame was filtered out, the topmost frame is used instead.
        return if (targetIndex != -1) {
            stackTrace[targetIndex]
        } else {
            // 如果找不到合适的，返回第一个元素
            stackTrace[0]
        }
    }
}
