/*
 * Runs the handling of a finished video: it always queues an upload task first and then, if asked,
 * copies the same file into the device gallery, returning the outcome as a VideoAutoProcessResult.
 * Both entry points run on Dispatchers.IO inside NonCancellable, so once started they finish even
 * if the calling coroutine is cancelled. saveToGalleryOnly can also be called by itself to save
 * without uploading.
 */
package com.lorbezo.ai.util

import android.content.Context
import com.lorbezo.ai.util.gallery.GallerySaveResult
import com.lorbezo.ai.util.gallery.VideoGalleryManager
import com.lorbezo.ai.util.upload.UploadTaskManager
import com.lorbezo.ai.util.upload.UploadTaskType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

object VideoAutoProcessManager {
    suspend fun process(
        context: Context,
        type: UploadTaskType,
        sourcePath: String,
        businessKey: String,
        userId: Int,
        logId: Int,
        saveToGallery: Boolean,
        onGalleryProgress: ((copied: Long, total: Long) -> Unit)? = null
    ): VideoAutoProcessResult = withContext(NonCancellable + Dispatchers.IO) {
        // The upload is only queued here, not awaited, so the gallery save below can start before
        // the upload runs.
        val taskId = UploadTaskManager.enqueue(
            type = type,
            localPath = sourcePath,
            businessKey = businessKey,
            userId = userId,
            logId = logId
        )
        // A null task id means the upload could not be queued, and the gallery save is then
        // skipped even when saveToGallery is true.
        if (taskId == null) {
            VideoAutoProcessResult.SaveFailed("视频上传任务创建失败")
        } else if (saveToGallery) {
            saveToGalleryOnly(
                context = context,
                sourcePath = sourcePath,
                businessKey = businessKey,
                userId = userId,
                onGalleryProgress = onGalleryProgress
            )
        } else {
            VideoAutoProcessResult.UploadOnly
        }
    }

    suspend fun saveToGalleryOnly(
        context: Context,
        sourcePath: String,
        businessKey: String,
        userId: Int,
        onGalleryProgress: ((copied: Long, total: Long) -> Unit)? = null
    ): VideoAutoProcessResult = withContext(NonCancellable + Dispatchers.IO) {
        // The application context is passed rather than the caller's, and the progress callback is
        // forwarded unchanged.
        val result = VideoGalleryManager.saveVideo(
            context = context.applicationContext,
            sourcePath = sourcePath,
            businessKey = businessKey,
            userId = userId,
            onProgress = onGalleryProgress
        )
        // Each gallery outcome maps to its matching result, and Saved carries over the uri and
        // alreadySaved flag.
        when (result) {
            is GallerySaveResult.Success -> VideoAutoProcessResult.Saved(result.uri, result.alreadySaved)
            GallerySaveResult.PermissionRequired -> VideoAutoProcessResult.PermissionRequired
            GallerySaveResult.InsufficientStorage -> VideoAutoProcessResult.InsufficientStorage
            is GallerySaveResult.Failure -> VideoAutoProcessResult.SaveFailed(result.message)
        }
    }
}
