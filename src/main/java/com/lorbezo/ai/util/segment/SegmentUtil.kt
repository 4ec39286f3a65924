/*
 * Sends one segmentation request for an image URL through a lazily built service on the IO
 * dispatcher and reports the outcome through callbacks run on the Main dispatcher. Response code 0
 * yields the result image URL; any other code or exception yields a message to onFailure.
 */
package com.lorbezo.ai.util.segment

import com.lorbezo.ai.network.NetworkClient
import com.lorbezo.ai.util.LogUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 人体/物品分割工具类
 *
 * 提供图片分割功能，支持自定义返回规格
 *
 * 使用示例：
 * ```
 * lifecycleScope.launch {
 *     SegmentUtil.segmentBody(
 *         imageUrl = "https://example.com/image.jpg",
 *         onSuccess = { resultUrl -> imageView.load(resultUrl) },
 *         onFailure = { error -> Toast.makeText(context, error, Toast.LENGTH_SHORT).show() }
 *     )
 * }
 * ```
 */
object SegmentUtil {

    private const val TAG = "SegmentUtil"

    /**
     * 懒加载服务实例
     */
    private val service: SegmentService by lazy {
        // Built on first use, so the client is only touched once segmentBody first runs.
        NetworkClient.createService(SegmentService::class.java)
    }

    /**
     * 分割图片主体（人体/物品）
     *
     * @param imageUrl 图片地址
     * @param returnForm 返回生成形式，默认为空字符串
     * @param onSuccess 成功回调，返回结果图片 URL
     * @param onFailure 失败回调，返回错误信息
     */
    suspend fun segmentBody(
        imageUrl: String,
        returnForm: String = "",
        onSuccess: (String) -> Unit,
        onFailure: (String) -> Unit
    ) {
        withContext(Dispatchers.IO) {
            // The try also wraps the callbacks, so an exception thrown inside onSuccess lands in
            // the catch below.
            try {
                val request = SegmentRequest(
                    imageUrl = imageUrl,
                    returnForm = returnForm
                )

                val result = service.segmentBody(request)

                // Only 0 counts as success; a code such as 1 passes the server's msg to onFailure.
                if (result.code == 0) {
                    val resultUrl = result.data.resultImageUrl
                    LogUtil.i(TAG, "分割成功: $resultUrl")
                    withContext(Dispatchers.Main) {
                        onSuccess(resultUrl)
                    }
                } else {
                    LogUtil.e(TAG, "分割失败: code=${result.code}, msg=${result.msg}")
                    withContext(Dispatchers.Main) {
                        onFailure(result.msg)
                    }
                }
            } catch (e: Exception) {
                LogUtil.e(TAG, "分割异常: ${e.message}")
                withContext(Dispatchers.Main) {
                    // An exception with a null message gets fixed fallback text instead.
                    onFailure(e.message ?: "未知错误")
                }
            }
        }
    }
}
