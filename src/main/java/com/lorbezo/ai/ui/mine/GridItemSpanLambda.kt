/*
 * Adapts a per-item span function to the grid's per-index form. The items list must be the one the
 * grid draws, so that indexes match and stay within range.
 */
package com.lorbezo.ai.ui.mine

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// 对于 span lambda
class GridItemSpanLambda(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        val item = items[index]
        return span(scope, item)
    }
}
