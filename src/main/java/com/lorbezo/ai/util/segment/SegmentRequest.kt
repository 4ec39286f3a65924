/*
 * Request body for segmentation: an image URL, plus returnForm defaulting to "crop".
 */
package com.lorbezo.ai.util.segment

data class SegmentRequest(
    val imageUrl: String,
    val returnForm: String = "crop"
)
