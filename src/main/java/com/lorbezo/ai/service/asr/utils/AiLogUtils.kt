/*
 * Wraps android.util.Log so every call passes through one switch, IS_LOG; with it off the calls do
 * nothing and the stack-trace helpers return null.
 */
package com.lorbezo.ai.service.asr.utils

import android.util.Log

object AiLogUtils {

    /**
     * With the value true, every method forwards to Log; changing it silences all levels at once.
     */
    private val IS_LOG = true

    fun v(tag: String?, msg: String) {
        if (IS_LOG) {
            Log.v(tag, msg)
        }
    }

    fun d(tag: String?, msg: String) {
        if (IS_LOG) {
            Log.d(tag, msg)
        }
    }

    fun i(tag: String?, msg: String) {
        if (IS_LOG) {
            Log.i(tag, msg)
        }
    }

    fun w(tag: String?, msg: String) {
        if (IS_LOG) {
            Log.w(tag, msg)
        }
    }

    fun e(tag: String?, msg: String?, throwable: Throwable? = null) {
        if (IS_LOG) {
            Log.e(tag, msg, throwable)
        }
    }

    fun wtf(tag: String?, throwable: Throwable?) {
        wtf(tag, null, throwable)
    }

    fun wtf(tag: String?, msg: String?, throwable: Throwable? = null) {
        if (IS_LOG) {
            Log.wtf(tag, msg, throwable)
        }
    }

    /**
     * Despite the overload name, this prints at the given priority through Log.println rather than
     * as an assert-level message.
     */
    fun wtf(priority: Int, tag: String?, msg: String) {
        if (IS_LOG) {
            Log.println(priority, tag, msg)
        }
    }

    fun getStackTraceString(): String? {
        // Builds a throwaway exception only to capture the caller's current stack as text.
        return getStackTraceString(RuntimeException("AiLogUtils"))
    }

    fun getStackTraceString(throwable: Throwable?): String? {
        return if (!IS_LOG) null else Log.getStackTraceString(throwable)
    }
}
