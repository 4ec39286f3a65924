/*
 * Supplies view model creation extras, using the given producer when present and otherwise the
 * activity's defaults, either immediately or through a lambda.
 */
package com.lorbezo.ai.ui.record

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

internal fun ComponentActivity.creationExtrasProvider(
    extrasProducer: (() -> CreationExtras)?
): CreationExtras {
    return extrasProducer?.invoke() ?: defaultViewModelCreationExtras
}

internal fun ComponentActivity.delegatedCreationExtrasProvider(
    extrasProducer: (() -> CreationExtras)?,
): () -> CreationExtras {
    return {
        // The producer runs again, and the fallback is reread, on every call of the returned
        // lambda.
        extrasProducer?.invoke() ?: defaultViewModelCreationExtras
    }
}
