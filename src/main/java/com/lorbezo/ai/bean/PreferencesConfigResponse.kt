/*
 * Holds the gender, age and category option lists; any of the three may be null.
 */
package com.lorbezo.ai.bean

data class PreferencesConfigResponse(
    val gender: List<GenderOption>?,
    val age: List<AgeOption>?,
    val categoryInfo: List<CategoryInfo>?
)
