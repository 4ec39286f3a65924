/*
 * Adapts a key function that takes both index and template into the grid's index-only key
 * callback.
 */
package com.lorbezo.ai.ui.cover

internal class CoverStepOneKeyLambda(
    private val key: (Int, CoverTemplate) -> Any,
    private val items: List<CoverTemplate>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
