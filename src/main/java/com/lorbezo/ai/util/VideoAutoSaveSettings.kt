/*
 * Stores each user's auto-save switches for recorded and composed videos in MMKV, with every key
 * suffixed by the user id. A customer-category lock overrides both switches: while it is set, both
 * getters return false and server updates are refused. While the dirty flag is true,
 * updateFromServer leaves the stored switches alone, and only setDirty ever sets that flag.
 */
package com.lorbezo.ai.util

object VideoAutoSaveSettings {
    private const val KEY_RECORDED = "auto_save_recorded_video"
    private const val KEY_COMPOSED = "auto_save_composed_video"
    private const val KEY_DIRTY = "video_auto_save_dirty"
    private const val KEY_CUSTOMER_CATEGORY_LOCKED = "auto_save_customer_category_locked"
    private const val KEY_CUSTOMER_CATEGORY_NAME = "customer_category_name"
    private const val DEFAULT_ENABLED = false

    fun isRecordedVideoEnabled(userId: Int = currentUserId()): Boolean {
        // The lock is checked first, so the result is false while locked, whatever value is
        // stored.
        if (isCustomerCategoryLocked(userId)) return false
        return MMKVUtils.getBoolean(userKey(KEY_RECORDED, userId), DEFAULT_ENABLED)
    }

    /**
     * This writes the switch without touching the dirty flag, so callers that want to block server
     * overwrites must also call setDirty.
     */
    fun setRecordedVideoEnabled(enabled: Boolean, userId: Int = currentUserId()) {
        MMKVUtils.put(userKey(KEY_RECORDED, userId), enabled)
    }

    fun isComposedVideoEnabled(userId: Int = currentUserId()): Boolean {
        if (isCustomerCategoryLocked(userId)) return false
        return MMKVUtils.getBoolean(userKey(KEY_COMPOSED, userId), DEFAULT_ENABLED)
    }

    fun setComposedVideoEnabled(enabled: Boolean, userId: Int = currentUserId()) {
        MMKVUtils.put(userKey(KEY_COMPOSED, userId), enabled)
    }

    fun isDirty(userId: Int = currentUserId()): Boolean {
        return MMKVUtils.getBoolean(userKey(KEY_DIRTY, userId), false)
    }

    fun setDirty(dirty: Boolean, userId: Int = currentUserId()) {
        MMKVUtils.put(userKey(KEY_DIRTY, userId), dirty)
    }

    fun update(recordedVideoEnabled: Boolean, composedVideoEnabled: Boolean, userId: Int = currentUserId()) {
        setRecordedVideoEnabled(recordedVideoEnabled, userId)
        setComposedVideoEnabled(composedVideoEnabled, userId)
    }

    fun updateFromServer(recordedVideoEnabled: Boolean?, composedVideoEnabled: Boolean?, userId: Int = currentUserId()): Boolean {
        // Any one of these conditions rejects the whole update, so a partial payload such as
        // recorded true with composed null changes neither switch and returns false.
        if (isCustomerCategoryLocked(userId) || isDirty(userId) || recordedVideoEnabled == null || composedVideoEnabled == null) {
            return false
        }
        update(recordedVideoEnabled, composedVideoEnabled, userId)
        return true
    }

    fun setCustomerCategoryLocked(locked: Boolean, userId: Int = currentUserId(), categoryName: String? = null) {
        MMKVUtils.put(userKey(KEY_CUSTOMER_CATEGORY_LOCKED, userId), locked)
        if (locked) {
            // Locking stores the name, turns both switches off and clears the dirty flag, so after
            // an unlock both switches read false and server values are accepted again.
            MMKVUtils.put(userKey(KEY_CUSTOMER_CATEGORY_NAME, userId), categoryName.orEmpty())
            update(false, false, userId)
            setDirty(false, userId)
        } else {
            MMKVUtils.put(userKey(KEY_CUSTOMER_CATEGORY_NAME, userId), "")
        }
    }

    fun isCustomerCategoryLocked(userId: Int = currentUserId()): Boolean {
        return MMKVUtils.getBoolean(userKey(KEY_CUSTOMER_CATEGORY_LOCKED, userId), false)
    }

    fun getCustomerCategoryName(userId: Int = currentUserId()): String {
        // The stored name is reported only while locked, and unlocking overwrites it with an empty
        // string.
        if (!isCustomerCategoryLocked(userId)) return ""
        return MMKVUtils.getString(userKey(KEY_CUSTOMER_CATEGORY_NAME, userId), "")
    }

    private fun currentUserId(): Int = MMKVUtils.getInt("user_id")
    /**
     * For example, KEY_RECORDED with user 42 gives auto_save_recorded_video_42.
     */
    private fun userKey(baseKey: String, userId: Int): String = "${baseKey}_$userId"
}
