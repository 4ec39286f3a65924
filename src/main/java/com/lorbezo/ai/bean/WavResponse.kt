/*
 * Wraps one required, non-null resp string as an immutable value.
 */
package com.lorbezo.ai.bean

data class WavResponse(val resp: String)
