/*
 * Function object taking no arguments that does nothing when invoked.
 */
package com.lorbezo.ai.ui.record.component

private object SubtitleEditorPopupNoOp : () -> Unit { override fun invoke() {} }
