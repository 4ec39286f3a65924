/*
 * Pairs wavContent with jobId; both are nullable but default to empty strings.
 */
package com.lorbezo.ai.bean

data class WavBean(val wavContent: String? = "", val jobId: String? = "")
