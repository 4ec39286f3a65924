/*
 * Content-type function for purchase records that returns null for every item.
 */
package com.lorbezo.ai.ui.vip.mypoints

internal object NullContentType : (PurchaseRecordItem) -> Any? {
    override fun invoke(item: PurchaseRecordItem): Any? {
        return null
    }
}
