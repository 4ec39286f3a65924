/*
 * Supplies the activity's default ViewModel factory, read from the activity each time the provider
 * is invoked.
 */
package com.lorbezo.ai.ui.vip.mypoints

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class ActivityDefaultFactoryProvider(
    private val activity: ComponentActivity,
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
