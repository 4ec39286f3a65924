package com.lorbezo.ai.ui.record

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

internal fun ComponentActivity.delegatedCreationExtrasProvider(
    extrasProducer: (() -> CreationExtras)?,
): () -> CreationExtras {
    return {
        // Falls back to the activity's default extras only when no producer is given.
        extrasProducer?.invoke() ?: defaultViewModelCreationExtras
    }
}
