package com.lorbezo.ai.ui.cover

import kotlin.jvm.internal.Ref

/**
 * Stores the returned URL in the shared reference, replacing any earlier value.
 */
class SetUploadedUrl(private val uploadedUrl: Ref.ObjectRef<String?>) : (String) -> Unit {
    override fun invoke(url: String) {
        uploadedUrl.element = url
    }
}
