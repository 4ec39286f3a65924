/*
 * Holds a VIP type and its expiry time; both are nullable and neither has a default.
 */
package com.lorbezo.ai.bean

data class SuperVip(val vipType: String?, val expTime: Long?)
