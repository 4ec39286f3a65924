package com.lorbezo.ai.ui.aichat.component

// Yields no value for any item.
private object PendingFileItemsDefaultKey : (Any?) -> Void? {
    /**
     * Accepts any item, including null, and the result never depends on it.
     */
    override fun invoke(item: Any?): Void? = null
}
