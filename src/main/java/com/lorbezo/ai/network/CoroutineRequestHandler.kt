/*
 * Runs a suspend request and turns every non-cancellation exception into an ApiResponse instead of
 * letting it escape.
 */
package com.lorbezo.ai.network

import com.lorbezo.ai.util.LogUtil
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import retrofit2.HttpException

/**
 * 协程请求处理器
 */
class CoroutineRequestHandler : RequestHandler {

    override suspend fun <T> handleRequest(request: suspend () -> T): ApiResponse<T> {
        return try {
            val result = request()
            ApiResponse.Success(result)
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation still propagates rather than being reported
            // as an Error.
            throw e
        } catch (e: Exception) {
            LogUtil.i("ApiResponse","Exception--->"+e.message)
           // A TokenExpiredException becomes 401, I/O failures become NetworkError, and HTTP
           // errors keep their status code and error-body text. Anything else becomes -1.
           when (e) {
                is TokenExpiredException -> ApiResponse.Error(401, e.message)
                is IOException -> ApiResponse.NetworkError
                is HttpException -> ApiResponse.Error(e.code(), e.response()?.errorBody()?.string())
                else -> ApiResponse.Error(-1, e.message)
            }
        }
    }
}
