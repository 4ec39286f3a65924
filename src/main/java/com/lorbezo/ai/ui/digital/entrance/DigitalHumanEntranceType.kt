/*
 * Names the three entrance tiles; the fragment's click handler branches on each.
 */
package com.lorbezo.ai.ui.digital.entrance

enum class DigitalHumanEntranceType {
    DIGITAL_HUMAN,
    SHORT_VIDEO,
    PROMOTIONAL_VIDEO,
}
