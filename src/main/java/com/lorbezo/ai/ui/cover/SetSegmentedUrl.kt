package com.lorbezo.ai.ui.cover

import kotlin.jvm.internal.Ref

/**
 * Stores the returned URL in the shared reference so DownloadBitmap can read it later.
 */
class SetSegmentedUrl(private val segmentedUrl: Ref.ObjectRef<String?>) : (String) -> Unit {
    override fun invoke(url: String) {
        segmentedUrl.element = url
    }
}
