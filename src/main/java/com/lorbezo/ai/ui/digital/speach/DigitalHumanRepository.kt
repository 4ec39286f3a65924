/*
 * Turns local media files into remote URLs and passes digital-human requests to a network service
 * created on first use. The three upload methods build an object name from the stored user id and
 * the current time in milliseconds. They hand that name to OSSManager and read back the URL or
 * error message its callbacks stored in local variables, so they depend on those callbacks having
 * run before uploadFile returns. Every other method builds one request object and runs the service
 * call through safeApiCall, which produces the ApiResponse result.
 */
package com.lorbezo.ai.ui.digital.speach

import com.lorbezo.ai.bean.IDBean
import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.network.ApiResponse
import com.lorbezo.ai.network.BaseRepository
import com.lorbezo.ai.network.NetworkClient
import com.lorbezo.ai.util.MMKVUtils
import com.lorbezo.ai.util.aliyun.OSSManager
import java.io.File

class DigitalHumanRepository : BaseRepository() {

    /**
     * Built on first access, then shared by every call made on this repository instance.
     */
    private val service: DigitalHumanService by lazy {
        NetworkClient.createService(DigitalHumanService::class.java)
    }

    suspend fun uploadImageToOSS(filePath: String): String {
        // Example: user id 42 at 1700000000000 ms gives
        // digital_human/input_image/42_1700000000000.jpeg; the .jpeg suffix is fixed whatever
        // format the source file has.
        val path = "digital_human/input_image/${MMKVUtils.getInt("user_id")}_${System.currentTimeMillis()}.jpeg"

        var resultUrl: String? = null
        var errorMsg: String? = null

        OSSManager.uploadFile(
            objectName = path,
            filePath = filePath,
            onSuccess = { url ->
                resultUrl = url
            },
            onFailure = { msg ->
                errorMsg = msg
            }
        )

        // A reported failure wins over any result URL
        if (errorMsg != null) {
            throw RuntimeException(errorMsg)
        }
        // When neither callback stored a value, the missing URL becomes an exception, so callers
        // never receive null.
        return resultUrl ?: throw RuntimeException("上传结果为空")
    }

    suspend fun uploadVoiceToOSS(filePath: String): String {
        // Same naming scheme as images, but under input_audio and with a fixed .m4a suffix.
        val path = "digital_human/input_audio/${MMKVUtils.getInt("user_id")}_${System.currentTimeMillis()}.m4a"

        var resultUrl: String? = null
        var errorMsg: String? = null

        OSSManager.uploadFile(
            objectName = path,
            filePath = filePath,
            onSuccess = { url ->
                resultUrl = url
            },
            onFailure = { msg ->
                errorMsg = msg
            }
        )

        // The error is checked before the URL, as in uploadImageToOSS.
        if (errorMsg != null) {
            throw RuntimeException(errorMsg)
        }
        return resultUrl ?: throw RuntimeException("上传结果为空")
    }

    suspend fun uploadVideoToOSS(filePath: String): String {
        // Keeps the source file's own extension; a path such as /tmp/clip has no dot, so its
        // extension is blank and mp4 is used.
        val extension = File(filePath).extension.ifBlank { "mp4" }
        val path =
            "digital_human/input_video/${MMKVUtils.getInt("user_id")}_${System.currentTimeMillis()}.$extension"

        var resultUrl: String? = null
        var errorMsg: String? = null

        OSSManager.uploadFile(
            objectName = path,
            filePath = filePath,
            onSuccess = { url ->
                resultUrl = url
            },
            onFailure = { msg ->
                errorMsg = msg
            }
        )

        if (errorMsg != null) {
            throw RuntimeException(errorMsg)
        }
        return resultUrl ?: throw RuntimeException("上传结果为空")
    }

    suspend fun estimatePoints(
        request: EstimatePointsRequest
    ): ApiResponse<ResultBean<EstimatePointsResponse>> {
        // This method adds no checks of its own; failures are handled only by BaseRepository's
        // safeApiCall.
        return safeApiCall { service.estimatePoints(request) }
    }

    suspend fun generateVideo(
        request: GenerateVideoRequest
    ): ApiResponse<ResultBean<GenerateVideoResponse>> {
        return safeApiCall { service.generateVideo(request) }
    }

    suspend fun removeScript(scriptId: Int): ApiResponse<ResultBean<Unit>> {
        // The bare script id is wrapped in an IDBean to form the request body.
        return safeApiCall { service.removeScript(IDBean(scriptId)) }
    }

    suspend fun getImageList(): ApiResponse<ResultBean<List<DigitalHumanImageOrVideoItem>>> {
        return safeApiCall {
            // List type 1 is images and 2 is videos, the same codes that saveImageOrVideo takes as
            // fileType.
            service.getImageOrVideoList(DigitalHumanImageOrVideoListRequest(fileType = 1))
        }
    }

    suspend fun saveImage(
        mediaUrl: String
    ): ApiResponse<ResultBean<DigitalHumanImageOrVideoSaveResponse>> {
        return safeApiCall {
            service.saveImageOrVideo(
                DigitalHumanImageOrVideoSaveRequest(
                    mediaUrl = mediaUrl,
                    fileType = 1
                )
            )
        }
    }

    /**
     * Deletes by server-side media id, not by URL; deleteVideo calls the same endpoint.
     */
    suspend fun deleteImage(mediaId: String): ApiResponse<ResultBean<Boolean>> {
        return safeApiCall {
            service.deleteImageOrVideo(DigitalHumanImageOrVideoDeleteRequest(mediaId = mediaId))
        }
    }

    suspend fun getVideoList(): ApiResponse<ResultBean<List<DigitalHumanImageOrVideoItem>>> {
        return safeApiCall {
            // fileType 2 selects videos, matching the code that saveVideo sends.
            service.getImageOrVideoList(DigitalHumanImageOrVideoListRequest(fileType = 2))
        }
    }

    suspend fun saveVideo(
        videoUrl: String
    ): ApiResponse<ResultBean<DigitalHumanImageOrVideoSaveResponse>> {
        return safeApiCall {
            // Same endpoint as saveImage; only fileType 2 differs.
            service.saveImageOrVideo(
                DigitalHumanImageOrVideoSaveRequest(
                    mediaUrl = videoUrl,
                    fileType = 2
                )
            )
        }
    }

    suspend fun deleteVideo(videoId: String): ApiResponse<ResultBean<Boolean>> {
        return safeApiCall {
            service.deleteImageOrVideo(DigitalHumanImageOrVideoDeleteRequest(mediaId = videoId))
        }
    }

    suspend fun generateAudio(
        audioUrl: String
    ): ApiResponse<ResultBean<DigitalHumanAudioGenerateResponse>> {
        return safeApiCall {
            // Expects a remote URL, such as one returned by uploadVoiceToOSS, rather than a local
            // file path.
            service.generateAudio(DigitalHumanAudioGenerateRequest(audioUrl = audioUrl))
        }
    }

    suspend fun getAudioList(): ApiResponse<ResultBean<List<DigitalHumanAudioItem>>> {
        return safeApiCall {
            // Sends no request body, so the list is not filtered by type here.
            service.getAudioList()
        }
    }

    suspend fun deleteAudio(audioId: String): ApiResponse<ResultBean<Boolean>> {
        return safeApiCall {
            service.deleteAudio(DigitalHumanAudioDeleteRequest(audioId = audioId))
        }
    }

    suspend fun getAudioConfig(): ApiResponse<ResultBean<DigitalHumanAudioConfigResponse>> {
        // Takes no parameters; the whole config comes from the service response.
        return safeApiCall {
            service.getAudioConfig()
        }
    }
}
