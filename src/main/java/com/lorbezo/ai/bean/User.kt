/*
 * Holds one user's profile, level, points, personal card and per-user feature flags as read-only
 * values.
 */
package com.lorbezo.ai.bean

/**
 * Only the last four flags have defaults, so callers may omit them; disableScreenshot defaults to
 * false.
 */
data class User(
    val avatar: String,
    val brokerageEnabled: Boolean,
    val experience: Int,
    val id: Int,
    val level: Level?,
    val mobile: String,
    val nickname: String,
    val point: Int,
    val sex: Int,
    val userPersonalCard: PersonalCard,
    val courseWhitelistUser: Boolean?,
    val aiWatermark: Boolean?,
    val autoSaveShotVideoToAlbum: Boolean? = null,
    val autoSaveComposedVideoToAlbum: Boolean? = null,
    val customerCategory: CustomerCategory? = null,
    val disableScreenshot: Boolean = false
)
