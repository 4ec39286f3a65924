/*
 * Serializable video entry; id, sortNum and audioDuration default to zero, status and videoUrl to
 * null.
 */
package com.lorbezo.ai.bean

import java.io.Serializable

data class ScriptVideoBean(
    val id: Long = 0,
    val sortNum: Int = 0,
    val status: String? = null,
    val videoUrl: String? = null,
    val audioDuration: Long = 0
) : Serializable
