/*
 * Stores each upload error message it receives in a shared Ref, replacing any earlier one.
 */
package com.lorbezo.ai.ui.aichat.storage

import kotlin.jvm.internal.Ref

internal class UploadErrorSetter(
    private val errorMsg: Ref.ObjectRef<String>
) : Function1<String, Unit> {
    override fun invoke(msg: String) {
        errorMsg.element = msg
    }
}
