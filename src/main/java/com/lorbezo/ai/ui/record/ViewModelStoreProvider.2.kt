package com.lorbezo.ai.ui.record

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal fun ComponentActivity.delegatedViewModelStoreProvider(): () -> ViewModelStore {
    // Deferred, so viewModelStore is read each time the lambda runs.
    return { viewModelStore }
}
