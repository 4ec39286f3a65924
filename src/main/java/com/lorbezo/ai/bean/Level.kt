/*
 * Immutable value pairing icon and name with id and level numbers, all non-null and required.
 */
package com.lorbezo.ai.bean

data class Level(
    val icon: String,
    val id: Int,
    val level: Int,
    val name: String
)
