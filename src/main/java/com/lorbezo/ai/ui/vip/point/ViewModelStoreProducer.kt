/*
 * Exposes the activity's ViewModelStore as a () -> ViewModelStore function object, reading it on
 * each invoke.
 */
package com.lorbezo.ai.ui.vip.point

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/**
 * 从 ComponentActivity.getViewModelStore() 获取 ViewModelStore
 */
class ViewModelStoreProducer(private val activity: ComponentActivity) : () -> ViewModelStore {
   override fun invoke(): ViewModelStore = activity.viewModelStore
}
