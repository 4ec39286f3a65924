/*
 * The lifecycle states an upload task can be in.
 */
package com.lorbezo.ai.util.upload

enum class UploadTaskStatus {
    PENDING,
    RUNNING,
    PAUSED,
    CANCELLING,
    SUCCESS,
    FAILED,
    CANCELLED,
}
