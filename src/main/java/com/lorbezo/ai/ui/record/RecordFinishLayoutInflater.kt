/*
 * Inflates RecordFinishLayoutBinding from a LayoutInflater, for use wherever a function of that
 * shape is expected.
 */
package com.lorbezo.ai.ui.record

import android.view.LayoutInflater
import com.lorbezo.ai.databinding.RecordFinishLayoutBinding

internal object RecordFinishLayoutInflater : (LayoutInflater) -> RecordFinishLayoutBinding {
    override fun invoke(layoutInflater: LayoutInflater): RecordFinishLayoutBinding {
        return RecordFinishLayoutBinding.inflate(layoutInflater)
    }
}
