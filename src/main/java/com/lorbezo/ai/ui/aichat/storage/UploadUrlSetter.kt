/*
 * Stores each upload URL it receives in a shared Ref, replacing any earlier value.
 */
package com.lorbezo.ai.ui.aichat.storage

import kotlin.jvm.internal.Ref

internal class UploadUrlSetter(
    private val resultUrl: Ref.ObjectRef<String>
) : Function1<String, Unit> {
    override fun invoke(url: String) {
        resultUrl.element = url
    }
}
