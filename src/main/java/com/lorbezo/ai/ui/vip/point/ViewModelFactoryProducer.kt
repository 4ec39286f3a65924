/*
 * Wraps the activity's default ViewModelProvider.Factory as a () -> ViewModelProvider.Factory
 * function object.
 */
package com.lorbezo.ai.ui.vip.point

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/**
 * 从 ComponentActivity.getDefaultViewModelProviderFactory() 获取 Factory
 */
class ViewModelFactoryProducer(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
   override fun invoke(): ViewModelProvider.Factory {
      // The factory is read on every invoke, not captured when the object is built.
      return activity.defaultViewModelProviderFactory
   }
}
