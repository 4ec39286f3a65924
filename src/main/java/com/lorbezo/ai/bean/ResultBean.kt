/*
 * Generic wrapper that pairs a message and an integer code with a payload of type T.
 */
package com.lorbezo.ai.bean

data class ResultBean<T>(
    val msg: String,
    val code: Int,
    val data: T
)
