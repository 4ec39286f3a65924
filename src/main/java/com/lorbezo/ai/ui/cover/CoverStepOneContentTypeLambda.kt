/*
 * Gives every cover grid item a null content type, though an index outside items still throws.
 */
package com.lorbezo.ai.ui.cover

internal class CoverStepOneContentTypeLambda(
    private val items: List<CoverTemplate>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        @Suppress("UNUSED_EXPRESSION")
        items[index]
        return null
    }
}
