/*
 * Exposes the generated binding's inflate function as a reusable inflater reference.
 */
package com.lorbezo.ai.ui.record

import android.view.LayoutInflater
import com.lorbezo.ai.databinding.RecordLayoutFragmentBinding

internal val recordBindingInflater: (LayoutInflater) -> RecordLayoutFragmentBinding = RecordLayoutFragmentBinding::inflate
