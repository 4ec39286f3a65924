/*
 * Groups three profile fields, nickname, avatar and sex, as read-only values.
 */
package com.lorbezo.ai.bean

data class UserUpdate(
    val nickname: String,
    val avatar: String,
    val sex: Int
)
