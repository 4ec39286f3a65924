/*
 * Maps a throwable to its message, or empty text when absent.
 */
package com.lorbezo.ai.util.upload

object UploadTaskManagerIsPermanentUploadErrorMessage2 : Function1<Throwable, CharSequence> {
    override fun invoke(it: Throwable): CharSequence = it.message.orEmpty()
}
