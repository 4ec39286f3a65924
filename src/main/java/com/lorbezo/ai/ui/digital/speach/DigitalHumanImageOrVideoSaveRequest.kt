/*
 * Pairs a media URL with an integer file type as one immutable request value.
 */
package com.lorbezo.ai.ui.digital.speach

data class DigitalHumanImageOrVideoSaveRequest(
    val mediaUrl: String,
    val fileType: Int
)
