/*
 * A key or type function that returns null for every item.
 */
package com.lorbezo.ai.ui.aichat.component

private object PendingImageNoKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
