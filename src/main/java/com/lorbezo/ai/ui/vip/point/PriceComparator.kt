/*
 * Orders products by ascending price. A missing price counts as Long.MAX_VALUE, so products
 * without a price sort last, for example 500, 900, null.
 */
package com.lorbezo.ai.ui.vip.point

internal class PriceComparator : Comparator<VipPointProductResponse> {
    override fun compare(product1: VipPointProductResponse, product2: VipPointProductResponse): Int {
        val price1 = product1.price ?: Long.MAX_VALUE
        val price2 = product2.price ?: Long.MAX_VALUE
        return compareValues(price1, price2)
    }
}
