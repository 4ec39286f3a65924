/*
 * Holds one filter's display name and its image resource id.
 */
package com.lorbezo.ai.ui.record.adapter

data class FilterItem(val name: String, val imageRes: Int)
