/*
 * Serializable name-and-path pair, both nullable and defaulting to null, which Gson maps to
 * same-named JSON keys.
 */
package com.lorbezo.ai.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class PagInfo(
    @SerializedName("pagName") var pagName: String? = null,
    @SerializedName("pagPath") var pagPath: String? = null
) : Serializable
