package com.lorbezo.ai.ui.cover

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class CoverStepOneSpanLambda(
    private val span: (LazyGridItemSpanScope, Int, CoverTemplate) -> GridItemSpan,
    private val items: List<CoverTemplate>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * Adds the item at index to the grid's two-argument span callback. index must be a valid index
     * into items.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, index, items[index])
    }
}
