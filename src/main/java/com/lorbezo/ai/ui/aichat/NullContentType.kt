/*
 * Returns null as the content type for every item given.
 */
package com.lorbezo.ai.ui.aichat

private object NullContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
