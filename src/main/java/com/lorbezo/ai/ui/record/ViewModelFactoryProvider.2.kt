package com.lorbezo.ai.ui.record

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

internal fun ComponentActivity.delegatedViewModelFactoryProvider(): () -> ViewModelProvider.Factory {
    // Deferred, so defaultViewModelProviderFactory is read each time the lambda runs.
    return { defaultViewModelProviderFactory }
}
