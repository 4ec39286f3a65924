/*
 * Holds gender, age and categories as nullable strings with no defaults, so all three must be
 * passed.
 */
package com.lorbezo.ai.bean

data class MyPreferencesResponse(
    val gender: String?,
    val age: String?,
    val categories: String?
)
