/*
 * Keys a purchase record by its id, falling back to hashCode when id is null.
 */
package com.lorbezo.ai.ui.vip.mypoints

internal object PurchaseRecordKey : (PurchaseRecordItem) -> Any {
    override fun invoke(item: PurchaseRecordItem): Any {
        return item.id ?: item.hashCode()
    }
}
