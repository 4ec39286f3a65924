package com.lorbezo.ai.jsbridge.player

import org.json.JSONObject

/**
 * Copies every key of other, overwriting keys that already exist here.
 */
private fun JSONObject.putAll(other: JSONObject) {
    val keys = other.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        put(key, other.get(key))
    }
}
