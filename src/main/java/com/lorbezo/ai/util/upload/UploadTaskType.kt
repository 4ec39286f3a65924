/*
 * Upload task kinds, each carrying a fixed path segment string.
 */
package com.lorbezo.ai.util.upload

enum class UploadTaskType(val pathSegment: String) {
    RECORDED_VIDEO("recorded"),
    DIGITAL_HUMAN_VIDEO("digital-human"),
    COMPOSED_VIDEO("composed"),
    OTHER("other"),
}
