/*
 * Bundles a Long pay price and an Int package id into one immutable value.
 */
package com.lorbezo.ai.ui.vip.member

data class CreateOrderRequest(
    val payPrice: Long,
    val packageId: Int
)
