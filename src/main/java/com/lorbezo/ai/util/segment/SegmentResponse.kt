/*
 * Segmentation result: output image URL, with status and message text.
 */
package com.lorbezo.ai.util.segment

data class SegmentResponse(
    val resultImageUrl: String,
    val status: String,
    val message: String
)
