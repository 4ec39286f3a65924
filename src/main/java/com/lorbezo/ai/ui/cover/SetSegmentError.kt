package com.lorbezo.ai.ui.cover

import kotlin.jvm.internal.Ref

/**
 * Stores a failure message in the shared reference, replacing any earlier value.
 */
class SetSegmentError(private val segmentError: Ref.ObjectRef<String?>) : (String) -> Unit {
    override fun invoke(msg: String) {
        segmentError.element = msg
    }
}
