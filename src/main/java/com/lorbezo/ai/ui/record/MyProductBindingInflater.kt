package com.lorbezo.ai.ui.record

import android.view.LayoutInflater
import android.view.ViewGroup
import com.lorbezo.ai.databinding.FragmentMyProductBinding

/**
 * 供 viewBinding 加载 [FragmentMyProductBinding] 的布局引用。
 */
internal val myProductBindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> FragmentMyProductBinding =
    FragmentMyProductBinding::inflate
