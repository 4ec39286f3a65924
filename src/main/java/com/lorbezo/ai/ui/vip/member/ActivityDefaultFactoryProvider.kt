/*
 * Returns the activity's default ViewModel factory, read anew from the activity on every
 * invocation.
 */
package com.lorbezo.ai.ui.vip.member

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

private class ActivityDefaultFactoryProvider(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
    override fun invoke() = activity.defaultViewModelProviderFactory
}
