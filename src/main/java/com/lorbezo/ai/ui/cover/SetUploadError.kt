package com.lorbezo.ai.ui.cover

import kotlin.jvm.internal.Ref

/**
 * Stores a failure message in the shared reference, replacing any earlier value.
 */
class SetUploadError(private val uploadError: Ref.ObjectRef<String?>) : (String) -> Unit {
    override fun invoke(msg: String) {
        uploadError.element = msg
    }
}
