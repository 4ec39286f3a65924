/*
 * Maps a throwable to its cause, or null if it has none.
 */
package com.lorbezo.ai.util.upload

object UploadTaskManagerIsPermanentUploadErrorMessage1 : Function1<Throwable, Throwable?> {
    override fun invoke(it: Throwable): Throwable? = it.cause
}
