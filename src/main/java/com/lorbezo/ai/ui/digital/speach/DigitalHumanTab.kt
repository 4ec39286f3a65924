/*
 * Names the two media kinds, Photo and Video, used by the digital-human tab.
 */
package com.lorbezo.ai.ui.digital.speach

enum class DigitalHumanTab {
    Photo,
    Video
}
