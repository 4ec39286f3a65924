/*
 * Builds request bodies for the cover-template endpoints and runs each CoverService call through
 * the inherited safeApiCall, handing back its ApiResponse around the server's ResultBean.
 */
package com.lorbezo.ai.ui.cover

import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.network.ApiResponse
import com.lorbezo.ai.network.BaseRepository
import com.lorbezo.ai.network.NetworkClient

/**
 * Repository for 封面模板能力。
 */
class CoverRepository : BaseRepository() {

    /**
     * lazy defers creating the Retrofit service until the first request instead of construction.
     */
    private val coverService: CoverService by lazy {
        NetworkClient.createService(CoverService::class.java)
    }

    /**
     * 获取封面模板列表分页数据。
     */
    suspend fun getCoverList(): ApiResponse<ResultBean<CoverPageResponse>> =
        safeApiCall {
            // Always asks for page 1 with size 100, so templates past the first hundred are never
            // requested.
            coverService.getCoverList(
                CoverPageRequest(
                    pageNum = 1,
                    pageSize = 100
                )
            )
        }

    /**
     * 根据 id 获取封面模板详情。
     */
    suspend fun getCoverDetail(id: Int): ApiResponse<ResultBean<CoverTemplate>> =
        safeApiCall {
            coverService.getCoverDetail(CoverDetailRequest(id = id))
        }
}
