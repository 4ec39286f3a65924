/*
 * Exposes the activity's default view model factory, either directly or through a lambda that
 * reads it on each call.
 */
package com.lorbezo.ai.ui.record

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

internal fun ComponentActivity.viewModelFactoryProvider(): ViewModelProvider.Factory {
    return defaultViewModelProviderFactory
}

internal fun ComponentActivity.delegatedViewModelFactoryProvider(): () -> ViewModelProvider.Factory {
    return { defaultViewModelProviderFactory }
}
