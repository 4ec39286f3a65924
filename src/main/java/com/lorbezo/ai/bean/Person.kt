/*
 * Holds a mobile number plus verification fields; scene defaults to 1, and the other strings
 * default to empty.
 */
package com.lorbezo.ai.bean

data class Person(
    val mobile: String,
    val captchaVerification: String = "",
    val scene: Int? = 1,
    val code: String = ""
)
