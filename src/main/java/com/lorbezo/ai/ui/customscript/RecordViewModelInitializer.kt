/*
 * Builds the RecordViewModel when invoked, scoped to the uploader's fragment with the
 * application-backed AndroidViewModelFactory, so repeated calls for one fragment share an
 * instance; the fragment must be attached to an activity.
 */
package com.lorbezo.ai.ui.customscript

import androidx.lifecycle.ViewModelProvider

/**
 * RecordViewModel 延迟初始化：通过 ViewModelProvider 获取 RecordViewModel 实例。
 */
class RecordViewModelInitializer(
    private val uploader: VideoClipUploader
) : () -> com.lorbezo.ai.ui.record.RecordViewModel {
    override fun invoke(): com.lorbezo.ai.ui.record.RecordViewModel =
        ViewModelProvider(
            uploader.fragment,
            ViewModelProvider.AndroidViewModelFactory.getInstance(
                uploader.fragment.requireActivity().application
            )
        )[com.lorbezo.ai.ui.record.RecordViewModel::class.java]
}
