package com.lorbezo.ai.ui.cover

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class CoverStepOneSpanLambda(
    private val span: (LazyGridItemSpanScope, Int, CoverTemplate) -> GridItemSpan,
    private val items: List<CoverTemplate>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * Adds the item at p2 to the grid's two-argument span callback. p2 must be a valid index into
     * items.
     */
    override fun invoke(p1: LazyGridItemSpanScope, p2: Int): GridItemSpan {
        return span(p1, p2, items[p2])
    }
}
