/*
 * Shows a global loading indicator with a reference count. show and dismiss are paired through
 * loadingCount, and only the first show and the dismiss that brings the count to zero change the
 * UI, on the main thread via MainScope. A handler set with setCustomHandler replaces the default
 * ProgressDialog.
 */
package com.lorbezo.ai.util

import android.app.ProgressDialog
import com.lorbezo.ai.MyApp
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

object GlobalLoadingController {
    private var isLoading = false
    private val loadingCount = AtomicInteger(0) // 支持多线程

    private var customLoadingHandler: ((Boolean) -> Unit)? = null


    // 默认实现（可替换为自定义UI）
    private lateinit var progressDialog: ProgressDialog

    @Synchronized
    fun show() {
        // Nested show calls only raise the count; two shows followed by one dismiss keep the
        // indicator visible.
        if (loadingCount.incrementAndGet() == 1 && !isLoading) {
            isLoading = true
            MainScope().launch {
                // A custom handler receives true when set; otherwise the default dialog is shown.
                customLoadingHandler?.invoke(true) ?: defaultShowLoading()
            }
        }
    }

    @Synchronized
    fun dismiss() {
        if (loadingCount.decrementAndGet() <= 0) {
            // Extra dismiss calls are clamped here so the count never stays negative.
            loadingCount.set(0)
            if (isLoading) {
                isLoading = false
                MainScope().launch {
                    customLoadingHandler?.invoke(false) ?: defaultDismissLoading()
                }
            }
        }
    }

    private fun defaultShowLoading() {
        progressDialog = ProgressDialog.show(MyApp.appContext, "Loading", "Please wait...")
    }

    private fun defaultDismissLoading() {
        progressDialog.dismiss()
    }

    /**
     * 自定义 Loading 实现
     * @param handler 回调参数：true=显示，false=隐藏
     */
    fun setCustomHandler(handler: (Boolean) -> Unit) {
        customLoadingHandler = handler
    }
}
