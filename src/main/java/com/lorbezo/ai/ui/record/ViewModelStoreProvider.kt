/*
 * Exposes the activity's view model store, either directly or through a lambda that reads it when
 * invoked.
 */
package com.lorbezo.ai.ui.record

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal fun ComponentActivity.viewModelStoreProvider(): ViewModelStore {
    return viewModelStore
}

internal fun ComponentActivity.delegatedViewModelStoreProvider(): () -> ViewModelStore {
    return { viewModelStore }
}
