/*
 * Holds a media id, URL and file type, each of which may be null.
 */
package com.lorbezo.ai.ui.digital.speach

data class DigitalHumanImageOrVideoSaveResponse(
    val mediaId: String?,
    val mediaUrl: String?,
    val fileType: Int?
)
