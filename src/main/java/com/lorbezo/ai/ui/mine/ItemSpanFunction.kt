/*
 * Turns a span lambda that works on an item into a grid span function that works on an index, by
 * looking up each index in the captured item list.
 */
package com.lorbezo.ai.ui.mine

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * 项占位函数（按索引取出列表项并计算其列占位）
 *
 * @param span 占位函数，接收LazyGridItemSpanScope和列表项，返回GridItemSpan
 * @param items 列表项
 */
class ItemSpanFunction(
    private val span: LazyGridItemSpanScope.(Any?) -> GridItemSpan,
    private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The index must fall within items, or List.get throws IndexOutOfBoundsException before span
     * runs.
     */
    override fun invoke(spanScope: LazyGridItemSpanScope, index: Int): GridItemSpan = 
        span(spanScope, items[index])
}
