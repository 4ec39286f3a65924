/*
 * Defers audio denoising of one fixed portrait path until invoked, returning whatever path the
 * uploader yields.
 */
package com.lorbezo.ai.ui.customscript

/**
 * 将“对 portrait 视频执行降噪”的操作包装为可调用对象，返回处理后的视频路径。
 */
class VideoPathDenoiseTask(
    private val uploader: VideoClipUploader,
    private val portraitPath: String
) {
    suspend operator fun invoke(): String {
        return uploader.applyAudioDenoiseIfPossible(portraitPath)
    }
}
