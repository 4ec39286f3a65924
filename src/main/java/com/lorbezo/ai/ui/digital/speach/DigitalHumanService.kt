/*
 * Declares the Retrofit endpoints for the digital-human feature: listing, saving and deleting
 * audio and image or video media, generating audio and video, estimating points, removing a script
 * and reading the voice configuration. Every call is a suspend POST whose reply is wrapped in
 * ResultBean, so callers run them from a coroutine and unwrap the data field.
 */
package com.lorbezo.ai.ui.digital.speach

import com.lorbezo.ai.bean.IDBean
import com.lorbezo.ai.bean.ResultBean
import retrofit2.http.Body
import retrofit2.http.POST

interface DigitalHumanService {
    @POST("/app-api/promotion/aiVideo/audioList")
    suspend fun getAudioList(): ResultBean<List<DigitalHumanAudioItem>>

    @POST("/app-api/promotion/aiVideo/mediaList")
    suspend fun getImageOrVideoList(@Body request: DigitalHumanImageOrVideoListRequest): ResultBean<List<DigitalHumanImageOrVideoItem>>

    @POST("/app-api/promotion/aiVideo/mediaSave")
    suspend fun saveImageOrVideo(@Body request: DigitalHumanImageOrVideoSaveRequest): ResultBean<DigitalHumanImageOrVideoSaveResponse>

    @POST("/app-api/promotion/aiVideo/audioGenerate")
    suspend fun generateAudio(@Body request: DigitalHumanAudioGenerateRequest): ResultBean<DigitalHumanAudioGenerateResponse>

    @POST("/app-api/promotion/aiVideo/audioDelete")
    suspend fun deleteAudio(@Body request: DigitalHumanAudioDeleteRequest): ResultBean<Boolean>

    @POST("/app-api/promotion/aiVideo/mediaDelete")
    suspend fun deleteImageOrVideo(@Body request: DigitalHumanImageOrVideoDeleteRequest): ResultBean<Boolean>

    @POST("/app-api/promotion/aiVideo/estimatePoints")
    suspend fun estimatePoints(@Body request: EstimatePointsRequest): ResultBean<EstimatePointsResponse>

    @POST("/app-api/promotion/aiVideo/videoGenerate")
    suspend fun generateVideo(@Body request: GenerateVideoRequest): ResultBean<GenerateVideoResponse>

    /**
     * Unlike the aiVideo calls, this path lies under scripts, takes a bare IDBean and yields
     * ResultBean<Unit>, so only success or failure is reported.
     */
    @POST("/app-api/promotion/scripts/removeScript")
    suspend fun removeScript(@Body request: IDBean): ResultBean<Unit>

    @POST("/app-api/promotion/voiceClone/config")
    suspend fun getAudioConfig(): ResultBean<DigitalHumanAudioConfigResponse>
}
