package com.lorbezo.ai.ui.vip.member

// Orders products by the position of their product type in the given order list.
private class ProductTypeOrderComparator(private val productTypeOrder: List<Any?>) : Comparator<VipProductResponse> {
    /**
     * Types absent from the order list index as -1, so they sort before all listed types.
     */
    override fun compare(first: VipProductResponse, second: VipProductResponse): Int {
        return compareValues(
            productTypeOrder.indexOf(first.productType),
            productTypeOrder.indexOf(second.productType)
        )
    }
}
